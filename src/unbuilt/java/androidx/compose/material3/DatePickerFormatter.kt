package androidx.compose.material3

import java.util.Locale

/**
 * Define a custom set of formatters for [DatePickerState]. Pass it with [DatePickerState] to
 * customize the formats of Date displayed by the DatePicker and its related component.
 *
 * The skeleton format must adhere to Unicode Technical Standard (UTS) 35 defined by the Unicode
 * Common Local Data Repository (CLDR) project. https://www.unicode.org/reports/tr35/tr35-dates.html
 *
 * @param yearSelectionSkeleton the format to show in the Year selection when DatePicker is in year
 *   selection
 * @param selectedDateSkeleton the format shown in the top left corner and selected date display
 * @param selectedDateDescriptionSkeleton the format used for in date selection dialog title shown
 *   to accessibility users (not visibly displayed)
 */
@ExperimentalMaterial3Api
class DatePickerFormatter(
    internal val yearSelectionSkeleton: String = "yMMMM",
    internal val selectedDateSkeleton: String = "yMMMd",
    internal val selectedDateDescriptionSkeleton: String = "yMMMMEEEEd",
) {
    internal fun formatDate(
        date: CalendarDate?,
        calendarModel: CalendarModel,
        locale: Locale,
        forContentDescription: Boolean = false,
    ): String? {
        // A null date gives null instead of formatted text.
        if (date == null) return null
        return calendarModel.formatWithSkeleton(
            date = date,
            skeleton =
                if (forContentDescription) {
                    selectedDateDescriptionSkeleton
                } else {
                    selectedDateSkeleton
                },
            locale = locale,
        )
    }

    internal fun formatMonthYear(
        month: CalendarMonth?,
        calendarModel: CalendarModel,
        locale: Locale,
    ): String? {
        // A null month gives null; otherwise the year selection skeleton is used.
        if (month == null) return null
        return calendarModel.formatWithSkeleton(
            date = month,
            skeleton = yearSelectionSkeleton,
            locale = locale,
        )
    }

    /**
     * Mixes the same three skeletons that equals compares, with multiplier 31, so equal formatters
     * always hash equally.
     */
    override fun hashCode(): Int {
        var result = yearSelectionSkeleton.hashCode()
        result = 31 * result + selectedDateSkeleton.hashCode()
        result = 31 * result + selectedDateDescriptionSkeleton.hashCode()
        return result
    }

    /**
     * Equality rests only on the three skeleton strings, so two separately built formatters with
     * the same skeletons count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is DatePickerFormatter) return false
        if (yearSelectionSkeleton != other.yearSelectionSkeleton) return false
        if (selectedDateSkeleton != other.selectedDateSkeleton) return false
        if (selectedDateDescriptionSkeleton != other.selectedDateDescriptionSkeleton) return false
        return true
    }
}

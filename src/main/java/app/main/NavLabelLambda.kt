/*
 * Renders one of two composables chosen by mode: mode 0 casts the value to a TabItem and shows its
 * title at 11sp, and any other mode passes the value to ScanButton as its click handler.
 */
package app.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.torsatec.ui.screens.ScanButton

class NavLabelLambda(
    private val value: kotlin.Any?,
    private val mode: Int,
) {

    @Composable
    operator fun invoke() {
        when (mode) {
            0 -> {
                Text(
                    text = (value as TabItem).title,
                    fontSize = 11.sp,
                )
            }
            else -> {
                // Other modes require value to be a click handler, passed on through
                // unchanged.
                ScanButton(
                    onClick = value as () -> kotlin.Unit,
                )
            }
        }
    }
}

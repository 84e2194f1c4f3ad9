/*
 * Builds a bottom navigation bar with one item per tab, with the selection kept in a shared
 * integer state.
 */
package app.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import theme.AppColors

// One bottom navigation item per tab
class NavigationBarLambda(
    private val tabs: List<TabItem>,
    private val selectedIndex: MutableIntState,
) {
    /**
     * Runs in a RowScope because NavigationBarItem is a RowScope extension, and each tab's label
     * is drawn through NavLabelLambda in mode 0.
     */
    @Composable
    operator fun RowScope.invoke() {
        // Selection is by list position. Clicking item i writes i into selectedIndex, and an item
        // is selected only while the stored index equals its own, so an index outside the list
        // leaves every item unselected.
        tabs.forEachIndexed { index, tab ->
            NavigationBarItem(
                selected = selectedIndex.intValue == index,
                onClick = { selectedIndex.intValue = index },
                icon = {
                    Icon(imageVector = tab.icon, contentDescription = tab.title, modifier = Modifier.size(22.dp))
                },
                label = { NavLabelLambda(tab, 0)() },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = AppColors.navSelected,
                    selectedTextColor = AppColors.navSelected,
                    indicatorColor = Color.Transparent,
                    unselectedIconColor = AppColors.navUnselected,
                    unselectedTextColor = AppColors.navUnselected,
                ),
            )
        }
    }
}

/*
 * Draws the bottom tab bar as a hairline divider over a Material 3 navigation bar with one item
 * per tab. It reads and writes the shared selected-tab index, so a tap recomposes both this bar
 * and whatever else observes that state.
 */
package app.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import theme.AppColors

@Composable
fun BottomBarContent(items: List<TabItem>, selectedTab: MutableIntState) {
    Column(verticalArrangement = Arrangement.Top) {
        // A 0.3 dp strip in the divider color separates the bar from the content above it.
        Box(modifier = Modifier.fillMaxWidth().height(0.3.dp).background(AppColors.divider))
        NavigationBar(containerColor = AppColors.barBackground, tonalElevation = 0.dp) {
            // The list position is the tab index, so item i is shown as selected when the shared
            // state holds i.
            items.forEachIndexed { i, item ->
                val color = if (selectedTab.intValue == i) AppColors.accent else AppColors.navUnselected
                // The icon tint and label color come straight from the computed color, so they
                // decide what is shown. The colors set mainly adds the selection indicator.
                NavigationBarItem(selected = selectedTab.intValue == i, onClick = { selectedTab.intValue = i }, icon = { Icon(item.icon, null, tint = color) }, label = { Text(item.title, color = color) }, colors = NavigationBarItemDefaults.colors(selectedIconColor = AppColors.navSelected, selectedTextColor = AppColors.navSelected, indicatorColor = AppColors.navIndicator))
            }
        }
    }
}

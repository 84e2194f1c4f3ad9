/*
 * One tab's title and its ImageVector icon for Compose.
 */
package app.main

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(val title: String, val icon: ImageVector)

/*
 * Holds a contact row's icon, label, value, link and context, and draws them later by forwarding
 * all five to ContactRow when invoked.
 */
package com.torsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

internal class ContactItemComposable(
    private val icon: ImageVector,
    private val label: String,
    private val value: String,
    private val url: String,
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        ContactRow(icon, label, value, url, context)
    }
}

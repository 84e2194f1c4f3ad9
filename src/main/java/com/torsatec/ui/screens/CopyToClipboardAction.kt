/*
 * Serves as a no-argument callback that copies the value to the system clipboard as plain text
 * under the label.
 */
package com.torsatec.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

internal class CopyToClipboardAction(
    private val context: Context,
    private val label: String,
    val value: String
) : () -> Unit {
    override fun invoke() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, value))
        // The toast shows the copied value itself, so the user sees exactly what was placed on the
        // clipboard.
        Toast.makeText(context, "已复制: $value", Toast.LENGTH_SHORT).show()
    }
}

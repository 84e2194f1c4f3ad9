/*
 * Serves as a click callback that opens the URL with an ACTION_VIEW intent.
 */
package com.torsatec.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

internal class OpenUrlAction(private val url: String, private val context: Context) : () -> Unit {
    override fun invoke() {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(context, "无法打开链接", Toast.LENGTH_SHORT).show()
        }
    }
}

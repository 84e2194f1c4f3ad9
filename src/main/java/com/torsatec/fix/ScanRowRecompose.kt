/*
 * Holds name, detail and status and renders them through ScanSubItemRowTone as a composable
 * lambda.
 */
package com.torsatec.fix

import androidx.compose.runtime.Composable
import com.torsatec.ui.screens.ScanSubItemRowTone

class ScanRowRecompose(val name: String, val detail: String, val status: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ScanSubItemRowTone(name, detail, status)
    }
}

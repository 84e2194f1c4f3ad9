/*
 * Holds name, detail and status and renders them through SubItemRowByTone as a composable lambda.
 */
package com.torsatec.fix

import androidx.compose.runtime.Composable
import com.torsatec.ui.screens.SubItemRowByTone

class ResultRowRecompose(val name: String, val detail: String, val status: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SubItemRowByTone(name, detail, status)
    }
}

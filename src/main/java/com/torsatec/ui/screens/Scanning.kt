/*
 * A ScanUiState variant that holds the scan progress fields and the list of per-item states.
 */
package com.torsatec.ui.screens

data class Scanning(
    val currentName: String,
    val current: Int,
    val total: Int,
    val items: List<ScanItemState>
) : ScanUiState()

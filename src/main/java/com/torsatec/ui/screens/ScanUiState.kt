package com.torsatec.ui.screens

/** What the Scan screen shows: loading, Scanning progress, CompleteScanResult or ErrorState. */
sealed class ScanUiState

object ScanUiStateLoading : ScanUiState()

data class ErrorState(val message: String) : ScanUiState()

enum class CheckPhase { Pending, Checking, Done, Skipped }

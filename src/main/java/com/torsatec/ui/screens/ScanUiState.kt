package com.torsatec.ui.screens

/** What the Scan screen shows: loading, Scanning progress, CompleteScanResult or ErrorState. */
sealed class MessageBatchBase

object ScanUiStateLoading : MessageBatchBase()

data class ErrorState(val message: String) : MessageBatchBase()

enum class CheckPhase { Pending, Checking, Done, Skipped }

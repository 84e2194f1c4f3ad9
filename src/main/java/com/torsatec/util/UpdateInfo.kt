package com.torsatec.util

/**
 * One update description from the update server. The changelog holds its lines joined with "\n".
 */
data class UpdateInfo(
    val version: String,
    val changelog: String,
    val downloadUrl: String,
)

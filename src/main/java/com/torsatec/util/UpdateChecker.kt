package com.torsatec.util

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the update server for its update description:
 * {"version": "1.1", "changelog": ["line", ...], "downloadUrl": "..."}.
 * The server address is the system property torsatec.update.url; unset or empty means no server.
 */
object UpdateChecker {
    const val URL_PROPERTY = "torsatec.update.url"
    private const val TIMEOUT_MS = 3000

    /**
     * Returns the remote description only when its version is newer than currentVersion; null when
     * it is not, and on any network or format error.
     */
    fun checkForUpdate(currentVersion: String): UpdateInfo? {
        val address = System.getProperty(URL_PROPERTY, "")
        if (address.isEmpty()) return null
        return try {
            val connection = URL(address).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val json = JSONObject(body)
                val lines = json.getJSONArray("changelog")
                val changelog = (0 until lines.length()).joinToString("\n") { lines.getString(it) }
                val info = UpdateInfo(json.getString("version"), changelog, json.getString("downloadUrl"))
                if (isNewer(info.version, currentVersion)) info else null
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    // Compares dot-separated numbers part by part; a missing part counts as 0, so "1.1" equals
    // "1.1.0". A part that is not a number throws, which checkForUpdate turns into null.
    private fun isNewer(remote: String, current: String): Boolean {
        val remoteParts = remote.trim().split('.').map { it.toInt() }
        val currentParts = current.trim().split('.').map { it.toInt() }
        for (i in 0 until maxOf(remoteParts.size, currentParts.size)) {
            val r = remoteParts.getOrElse(i) { 0 }
            val c = currentParts.getOrElse(i) { 0 }
            if (r != c) return r > c
        }
        return false
    }
}

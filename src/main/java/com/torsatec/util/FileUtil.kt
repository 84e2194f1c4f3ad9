/*
 * Direct file checks and reads catch every Throwable and return false, null or an empty list
 * instead. Shell-based exists and list helpers run test or ls through safeShellExecAllowFailure on
 * a quoted path.
 */
package com.torsatec.util

import java.io.File

fun safeFileExists(path: String): Boolean {
    return try { File(path).exists() } catch (_: Throwable) { false }
}

fun safeFileRead(path: String): String? {
    return try { File(path).readText() } catch (_: Throwable) { null }
}

fun safeFileReadLines(path: String): List<String> {
    return try { File(path).readLines() } catch (_: Throwable) { emptyList() }
}

fun shellFileExists(path: String): Boolean {
    // Only output containing EXISTS counts as found; a null output from the helper means not
    // found.
    val output = safeShellExecAllowFailure("test -e ${shellQuote(path)} && echo EXISTS || echo NOTFOUND", 3000L)
    return output?.trim()?.contains("EXISTS") == true
}

fun shellListFiles(dir: String): List<String> {
    // The shell discards error messages. Blank lines are dropped, and a null output gives an empty
    // list.
    val output = safeShellExecAllowFailure("ls ${shellQuote(dir)} 2>/dev/null", 5000L)
    return output?.lines()?.filter { it.isNotBlank() } ?: emptyList()
}

// Wraps a value in single quotes so the shell treats it as one literal word.
private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

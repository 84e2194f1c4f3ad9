package com.torsatec.util

fun safeGetProp(name: String): String? {
    val output = safeShellExec("getprop ${shellQuote(name)}") ?: return null
    // Empty output, like a failed run, returns null.
    return output.trim().ifEmpty { null }
}

fun safeGetPropAll(): Map<String, String> {
    val raw = safeShellExec("getprop") ?: return emptyMap()
    // Matches lines like "[a.b]: [1]", giving "a.b" to "1"; the lazy key stops at the first "]".
    val regex = Regex("\\[(.+?)]\\s*:\\s*\\[(.*)]")
    return raw.lines().mapNotNull { line ->
        val match = regex.find(line) ?: return@mapNotNull null
        match.groupValues[1] to match.groupValues[2]
    }.toMap()
}

// Wraps a value in single quotes so the shell treats it as one literal word.
private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

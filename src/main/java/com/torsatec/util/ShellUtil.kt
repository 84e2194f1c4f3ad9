package com.torsatec.util

import com.torsatec.guard.CommandProbe

/**
 * Runs cmd through sh -c, so pipes and redirections work. CommandProbe reads the output while the
 * command runs and kills the process past timeoutMs. stderr is discarded, since CommandProbe reads
 * it in the same stream as stdout. Returns stdout on exit code 0, else null.
 */
fun safeShellExec(cmd: String, timeoutMs: Long = 5000L): String? {
    val result = CommandProbe.run(timeoutMs, "sh", "-c", "exec 2>/dev/null; $cmd")
    return if (result.usable()) result.output else null
}

/** Like safeShellExec, but stdout comes back whatever the exit code; null on timeout or failure to run. */
fun safeShellExecAllowFailure(cmd: String, timeoutMs: Long = 5000L): String? {
    val result = CommandProbe.run(timeoutMs, "sh", "-c", "exec 2>/dev/null; $cmd")
    return if (result.completed) result.output else null
}

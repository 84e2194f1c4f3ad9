/*
 * Runs an external command with stdout and stderr merged. A daemon reader thread collects the
 * output into a buffer capped at MAX_CHARS, while the calling thread waits up to the given
 * timeout. After the process exits, the caller gives the reader a short grace period, unblocks it
 * if needed, closes the pipes and packs the exit code, output or error text into a Result.
 * Failures become completed=false instead of exceptions, except for cancellation.
 */
package com.torsatec.guard;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/**
 * 命令型检测不能无限读取输出或无限等待：输出有上限，执行有超时。
 */
public final class CommandProbe {
    /**
     * 256 KiB counted in chars (262144). The truncation marker counts against this cap, so bounded
     * output never exceeds it.
     */
    static final int MAX_CHARS = 256 * 1024;
    private static final String TRUNCATED_MARKER = "\n[Java输出达到256KiB，已显式截断]";

    private CommandProbe() {}

    public static Result run(final long timeoutMillis, final String... command) {
        Process process = null;
        Thread reader = null;
        try {
            final Process ownedProcess = new ProcessBuilder(command).redirectErrorStream(true).start();
            process = ownedProcess;
            final StringBuilder out = new StringBuilder();
            final Throwable[] readError = new Throwable[1];
            reader = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        BufferedReader br = new BufferedReader(new InputStreamReader(ownedProcess.getInputStream(), "UTF-8"));
                        String line; boolean truncated = false;
                        while ((line = br.readLine()) != null) {
                            synchronized (out) {
                                // A line that would overflow is cut to the room left before the
                                // marker's reserved space. The loop keeps reading afterwards, and
                                // anything short enough to be appended later is trimmed below.
                                if (out.length() + line.length() + 1 > MAX_CHARS) {
                                    int remaining = MAX_CHARS - TRUNCATED_MARKER.length() - out.length();
                                    if (remaining > 0) out.append(line, 0, Math.min(remaining, line.length()));
                                    truncated = true;
                                    continue;
                                }
                                out.append(line).append('\n');
                            }
                        }
                        if (truncated) {
                            synchronized (out) {
                                // Trims back to MAX_CHARS minus the marker length, so the output
                                // with the marker is at most MAX_CHARS.
                                if (out.length() > MAX_CHARS - TRUNCATED_MARKER.length()) out.setLength(MAX_CHARS - TRUNCATED_MARKER.length());
                                out.append(TRUNCATED_MARKER);
                            }
                        }
                    } catch (Throwable t) { readError[0] = t; }
                }
            }, "torsatec-command-reader");
            reader.setDaemon(true);
            reader.start();
            // On timeout the process gets a plain destroy and 200 ms to exit before a forced kill.
            // Partial output is discarded and exitCode is -1.
            if (!ownedProcess.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                ownedProcess.destroy();
                try { if (!ownedProcess.waitFor(200, TimeUnit.MILLISECONDS)) ownedProcess.destroyForcibly(); }
                catch (Throwable ignored) { ownedProcess.destroyForcibly(); }
                stopReader(ownedProcess, reader);
                return new Result(false, -1, "", "timeout");
            }
            // The grace period is a quarter of the timeout, clamped to 100–500 ms. For example,
            // 900 ms gives 225 ms, 200 ms gives 100 ms and 4000 ms gives 500 ms.
            reader.join(Math.min(500, Math.max(100, timeoutMillis / 4)));
            if (reader.isAlive()) {
                // Closing the input stream makes a blocked readLine return or throw, which an
                // interrupt alone does not do for stream reads.
                stopReader(ownedProcess, reader);
                if (reader.isAlive()) return new Result(false, ownedProcess.exitValue(), "", "reader did not terminate");
            }
            // The reader has finished, so the pipes are closed now rather than left to the collector.
            try { ownedProcess.getOutputStream().close(); } catch (Throwable ignored) {}
            try { ownedProcess.getInputStream().close(); } catch (Throwable ignored) {}
            // A read error fails the call only when nothing was read. Otherwise the partial output
            // is returned as a success.
            if (readError[0] != null && out.length() == 0) return new Result(false, ownedProcess.exitValue(), "", "reader:" + readError[0].getClass().getSimpleName());
            // Taken under the reader's lock so that its last appends are visible to this thread.
            synchronized (out) { return new Result(true, ownedProcess.exitValue(), out.toString(), null); }
        } catch (Throwable t) {
            GuardResults.rethrowCancellation(t);
            if (process != null) {
                process.destroy();
                try { if (!process.waitFor(200, TimeUnit.MILLISECONDS)) process.destroyForcibly(); } catch (Throwable ignored) { process.destroyForcibly(); }
                try { process.getInputStream().close(); } catch (Throwable ignored) {}
            }
            if (reader != null) {
                reader.interrupt();
                try { reader.join(200); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            }
            return new Result(false, -1, "", t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Waits at most 300 ms and restores the caller's interrupt flag if that wait is interrupted.
     */
    private static void stopReader(Process process, Thread reader) {
        if (reader == null) return;
        try { process.getInputStream().close(); } catch (Throwable ignored) {}
        reader.interrupt();
        try { reader.join(300); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }

    /**
     * Applies the same cap to a finished string. Input longer than MAX_CHARS comes back exactly
     * MAX_CHARS long, ending in the marker.
     */
    static String boundForTest(String output) {
        if (output.length() <= MAX_CHARS) return output;
        return output.substring(0, MAX_CHARS - TRUNCATED_MARKER.length()) + TRUNCATED_MARKER;
    }

    /**
     * Copies the reader's per-line accumulation but stops at the first overflowing line, unlike
     * the live reader, which keeps reading.
     */
    static String accumulateForTest(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            if (out.length() + line.length() + 1 > MAX_CHARS) {
                int remaining = MAX_CHARS - TRUNCATED_MARKER.length() - out.length();
                if (remaining > 0) out.append(line, 0, Math.min(remaining, line.length()));
                if (out.length() > MAX_CHARS - TRUNCATED_MARKER.length()) out.setLength(MAX_CHARS - TRUNCATED_MARKER.length());
                out.append(TRUNCATED_MARKER);
                break;
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }

    public static final class Result {
        public final boolean completed; public final int exitCode; public final String output; public final String error;
        Result(boolean completed, int exitCode, String output, String error) { this.completed = completed; this.exitCode = exitCode; this.output = output; this.error = error; }
        /**
         * Usable means the command finished within the timeout and exited with 0. Timeouts and
         * launch failures carry exitCode -1.
         */
        public boolean usable() { return completed && exitCode == 0; }
    }
}

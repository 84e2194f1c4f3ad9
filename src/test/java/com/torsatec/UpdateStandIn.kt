/*
 * Starts an update server as a separate Java process on a loopback port and waits until it accepts
 * connections. It then sets UpdateChecker's URL property to that port. The served JSON lives in a
 * temp file that serve rewrites; callers hold it in a use block so close clears the property,
 * kills the process and deletes the file.
 */
package com.torsatec

import com.torsatec.util.UpdateChecker
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Runs stubs/update-server/UpdateServer.java as a subprocess on a free 127.0.0.1 port, serving
 * [file], and points UpdateChecker at it through its system property. [close] stops the process and
 * clears the property.
 */
class UpdateStandIn : AutoCloseable {
    val file: File = File.createTempFile("update", ".json")
    /**
     * Binding port 0 lets the system pick a free loopback port; the socket is closed at once so
     * the child process can bind it.
     */
    val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
    private val process: Process

    init {
        file.writeText("{}")
        // This reuses the running JVM's launcher, so the single-file source runs under the same
        // Java; plain java is the fallback when the command is unknown.
        val java = ProcessHandle.current().info().command().orElse("java")
        process = ProcessBuilder(java, "stubs/update-server/UpdateServer.java", "$port", file.path)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        // If the process dies or 20 s pass with no connection, check throws. close then kills the
        // process and deletes the file before rethrowing, since no caller ever receives this
        // instance to close.
        try {
            val end = System.currentTimeMillis() + 20_000
            while (!listening()) {
                check(process.isAlive && System.currentTimeMillis() < end) { "update stand-in did not start" }
                Thread.sleep(100)
            }
            System.setProperty(UpdateChecker.URL_PROPERTY, "http://127.0.0.1:$port/update.json")
        } catch (e: Throwable) {
            close()
            throw e
        }
    }

    private fun listening() = try {
        // Each probe gives up after 200 ms, and any failure counts as not listening yet.
        Socket().use { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 200) }
        true
    } catch (_: Exception) {
        false
    }

    /** What the stand-in serves from the next request on. */
    fun serve(version: String, changelog: List<String>, downloadUrl: String) = file.writeText(
        JSONObject().put("version", version).put("changelog", JSONArray(changelog))
            .put("downloadUrl", downloadUrl).toString()
    )

    override fun close() {
        System.clearProperty(UpdateChecker.URL_PROPERTY)
        process.destroyForcibly().waitFor()
        file.delete()
    }
}

package com.torsatec.util

import com.torsatec.UpdateStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.InetAddress
import java.net.ServerSocket

class UpdateCheckerTest {
    @Test(timeout = 60_000)
    fun onlyANewerWellFormedAnswerIsAnUpdate() {
        UpdateStandIn().use { server ->
            val url = "http://127.0.0.1:${server.port}/a.apk"
            // Newer: numbers compare part by part as numbers, not as text.
            server.serve("1.10", listOf("one", "two"), url)
            assertEquals(UpdateInfo("1.10", "one\ntwo", url), UpdateChecker.checkForUpdate("1.9"))
            // Same (a missing part counts as 0) or older.
            server.serve("1.1", listOf("one"), url)
            assertNull(UpdateChecker.checkForUpdate("1.1.0"))
            assertNull(UpdateChecker.checkForUpdate("1.2"))
            // Malformed: not JSON, a field missing, a version that is not numbers.
            server.file.writeText("<html>not json</html>")
            assertNull(UpdateChecker.checkForUpdate("1.0"))
            server.file.writeText("""{"version": "2.0", "changelog": ["one"]}""")
            assertNull(UpdateChecker.checkForUpdate("1.0"))
            server.serve("2.0-beta", listOf("one"), url)
            assertNull(UpdateChecker.checkForUpdate("1.0"))
        }
        // No server: nothing listens on the port, or no address is set.
        val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        try {
            System.setProperty(UpdateChecker.URL_PROPERTY, "http://127.0.0.1:$port/update.json")
            assertNull(UpdateChecker.checkForUpdate("1.0"))
        } finally {
            System.clearProperty(UpdateChecker.URL_PROPERTY)
        }
        assertNull(UpdateChecker.checkForUpdate("1.0"))
    }
}

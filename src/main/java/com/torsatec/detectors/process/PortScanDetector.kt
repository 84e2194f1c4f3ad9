/*
 * Declares the local port scan as a PROCESS-category IDetector with priority 64. The actual
 * probing and the result come from EnhancedDetectors.ports().
 */
package com.torsatec.detectors.process

import android.content.Context
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.EnhancedDetectors
import java.net.InetSocketAddress
import java.net.Socket

/**
 * 端口扫描检测
 */
class PortScanDetector : IDetector {
override val id = "proc_port_scan"
override val name = "端口扫描检测"
override val category = DetectorCategory.PROCESS
override val priority = 64
/**
 * This detector overrides timeout with 8000L, giving it its own limit in place of the interface
 * value.
 */
override val timeout = 8000L

private fun checkPort(port: Int): Boolean {
    var socket: Socket? = null
    return try {
        socket = Socket()
        socket.connect(InetSocketAddress("127.0.0.1", port), 1000)
        true
    } catch (_: Throwable) {
        false
    } finally {
        try { socket?.close() } catch (_: Throwable) {}
    }
}
/**
 * Both overloads call EnhancedDetectors.ports() directly. Neither the Context nor the ScanContext
 * is passed on, so the result does not depend on either.
 */
override suspend fun detect(context: Context): DetectorResult = EnhancedDetectors.ports()

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult = EnhancedDetectors.ports()
}

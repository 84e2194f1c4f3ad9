/*
 * Probes for Frida with four independent checks: a loopback TCP connect to ports 27042 and 27043,
 * a keyword scan of the memory-map text, and a substring scan of the process listing. Each check
 * adds one DetectionItem. The one-argument detect delegates to the two-argument one with
 * ScanContext.createSafe(), so maps and psOutput always come from a ScanContext rather than being
 * read here. Each check has its own try block, so a throw drops only that check's item. Any throw
 * that escapes becomes an empty Success instead of an error result.
 */
package com.torsatec.detectors.hook

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.guard.FalsePositiveFixes
import java.net.Socket

/**
 * Frida 注入检测器。
 * 通过多种方式检测 Frida 工具是否存在。
 */
class FridaDetector : IDetector {

    override val id = "frida"
    override val name = "Frida注入检测"
    override val category = DetectorCategory.HOOK
    override val priority = 25

    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // 1. 检查 Frida 默认端口 27042
            try {
                val fridaPortOpen = checkPort(27042)
                if (fridaPortOpen) {
                    items.add(FalsePositiveFixes.fridaPort(context, 27042))
                } else {
                    // A refused, timed-out or otherwise failing connect all end up here as "not
                    // open".
                    items.add(DetectionItem(
                        "Frida端口[27042]",
                        DetectionStatus.PASS,
                        "端口27042未开放",
                        Severity.LOW
                    ))
                }
            } catch (e: Throwable) { }

            // 2. 检查 Frida 第二端口 27043
            try {
                val fridaPort2Open = checkPort(27043)
                if (fridaPort2Open) {
                    // Same handling as port 27042, so each port contributes its own item under its
                    // own label.
                    items.add(FalsePositiveFixes.fridaPort(context, 27043))
                } else {
                    items.add(DetectionItem(
                        "Frida端口[27043]",
                        DetectionStatus.PASS,
                        "端口27043未开放",
                        Severity.LOW
                    ))
                }
            } catch (e: Throwable) { }

            // 3. 检查进程内存映射
            try {
                val mapsContent = scanContext.maps
                // A line counts once however many keywords it contains. For example, a line
                // holding "frida-agent" matches both "frida-agent" and "frida" but adds 1 to the
                // reported count. Matching is case-sensitive.
                val fridaKeywords = listOf("frida-agent", "linjector", "gum-js-loop", "frida")
                val matchedMaps = mapsContent.lines().filter { line ->
                    fridaKeywords.any { keyword -> line.contains(keyword) }
                }
                if (matchedMaps.isNotEmpty()) {
                    items.add(DetectionItem(
                        "Frida内存映射",
                        DetectionStatus.FAIL,
                        "maps中发现${matchedMaps.size}条Frida相关映射",
                        Severity.CRITICAL
                    ))
                } else {
                    items.add(DetectionItem(
                        "Frida内存映射",
                        DetectionStatus.PASS,
                        "maps中未发现Frida相关映射",
                        Severity.LOW
                    ))
                }
            } catch (e: Throwable) { }

            // 4. 检查进程列表中的 frida 相关进程
            try {
                val psOutput = scanContext.psOutput
                val fridaProcesses = listOf("frida", "frida-server", "frida-agent")
                // Each name is tested as a plain substring of the whole ps text, not per line or
                // field. Output containing "frida-server" therefore also matches "frida", and the
                // message lists "frida, frida-server".
                val foundProcesses = fridaProcesses.filter { psOutput.contains(it) }
                if (foundProcesses.isNotEmpty()) {
                    items.add(DetectionItem(
                        "Frida进程",
                        DetectionStatus.FAIL,
                        "发现Frida相关进程: ${foundProcesses.joinToString(", ")}",
                        Severity.CRITICAL
                    ))
                } else {
                    items.add(DetectionItem(
                        "Frida进程",
                        DetectionStatus.PASS,
                        "未发现Frida相关进程",
                        Severity.LOW
                    ))
                }
            } catch (e: Throwable) { }

            // Carries whichever items survived their try blocks; if all four checks throw, the
            // list is empty.
            DetectorResult.Success(items)
        } catch (e: Throwable) {
            DetectorResult.Success(emptyList())
        }
    }

    /**
     * Socket's constructor blocks until it connects or fails, and use closes it at once. Every
     * throwable, including I/O and security errors, maps to false.
     */
    private fun checkPort(port: Int): Boolean {
        return try {
            Socket("127.0.0.1", port).use { true }
        } catch (e: Throwable) {
            false
        }
    }
}

/*
 * Reads the TracerPid field from /proc/self/status and turns it into exactly one item:
 * FAIL/CRITICAL for a nonzero value, PASS otherwise, including when the field is missing or not a
 * number.
 */
package com.torsatec.detectors.process

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileReadLines

// TracerPID检测器
// 核心逻辑: /proc/self/status中TracerPid字段, 非0表示被调试器附加
class TracerPidDetector : IDetector {
    override val id = "proc_tracer_pid"
    override val name = "TracerPID检测"
    override val category = DetectorCategory.PROCESS
    override val priority = 63

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // 读取 /proc/self/status 查找 TracerPid 字段
            val statusLines = safeFileReadLines("/proc/self/status")
            // Example: the line 'TracerPid:\t1234' gives '\t1234' after the prefix, '1234' after
            // trim and 1234 as an Int; a missing line or a non-numeric value becomes null.
            val tracerPid = statusLines.find { it.startsWith("TracerPid:") }
                ?.substringAfter("TracerPid:")?.trim()?.toIntOrNull()

            // A nonzero value is the PID of the process tracing this one.
            if (tracerPid != null && tracerPid != 0) {
                // 非0表示当前进程被调试器附加
                items.add(
                    DetectionItem(
                        name = "TracerPID异常",
                        status = DetectionStatus.FAIL,
                        detail = "当前进程被调试，TracerPid=$tracerPid",
                        severity = Severity.CRITICAL,
                    )
                )
            } else if (tracerPid == null) {
                // An absent or unparsable field is reported as PASS, not WARNING, so only the
                // detail text tells it apart from TracerPid=0.
                items.add(
                    DetectionItem(
                        name = "TracerPID检查",
                        status = DetectionStatus.PASS,
                        detail = "无法解析TracerPid，视为安全",
                        severity = Severity.LOW,
                    )
                )
            } else {
                items.add(
                    DetectionItem(
                        name = "TracerPID检查",
                        status = DetectionStatus.PASS,
                        detail = "TracerPid=0，未被调试",
                        severity = Severity.LOW,
                    )
                )
            }

            DetectorResult.Success(items)
        } catch (_: Throwable) {
            // Any throw becomes a single PASS item whose detail marks the early exit.
            DetectorResult.Success(listOf(DetectionItem("TracerPID检查", DetectionStatus.PASS, "检测完成(异常安全退出)", Severity.LOW)))
        }
    }
}

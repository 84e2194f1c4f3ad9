/*
 * Scans mount table text from the ScanContext for bind mounts tied to magisk or adb and for any
 * /sbin/mirror mount. It returns one FAIL item per finding, or a single PASS item when nothing
 * matches.
 */
package com.torsatec.detectors.mount

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity

class BindMountDetector : IDetector {
    override val id = "mount_bind"
    override val name = "Bind挂载检测"
    override val category = DetectorCategory.MOUNT
    override val priority = 42

    /**
     * Without a supplied context, this builds one with ScanContext.createSafe() and delegates to
     * the two-argument overload.
     */
    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        val items = mutableListOf<DetectionItem>()

        return try {
            val mountInfo = scanContext.mountInfo
            val nativeMountInfo = scanContext.nativeMountInfo
            // 优先使用 mountInfo，为空时退回 Native 读取结果
            val mounts = if (mountInfo.isNotEmpty()) mountInfo else nativeMountInfo
            val bindMounts = mounts.lines().filter {
                // A line needs the substring "bind" plus either "magisk" or "adb". Matching is a
                // plain substring search on the whole line, not on parsed fields.
                it.contains("bind") && (it.contains("magisk") || it.contains("adb"))
            }
            if (bindMounts.isNotEmpty()) {
                // At most five matching lines are reported, each as its own CRITICAL item with the
                // trimmed line text.
                bindMounts.take(5).forEach { line ->
                    items.add(DetectionItem("Bind挂载",
                        DetectionStatus.FAIL,
                        "检测到异常Bind挂载: ${line.trim()}",
                        Severity.CRITICAL))
                }
            }
            // 检测 /sbin/mirror 挂载
            val sbinMirror = mounts.lines().filter { it.contains("/sbin/mirror") }
            if (sbinMirror.isNotEmpty()) {
                items.add(DetectionItem("/sbin/mirror挂载",
                    DetectionStatus.FAIL,
                    "检测到/sbin/mirror挂载", Severity.HIGH))
            }
            // The PASS item is added only when neither check found anything, so it never appears
            // alongside a FAIL.
            items.ifEmpty {
                items.add(DetectionItem("Bind挂载检测",
                    DetectionStatus.PASS,
                    "未检测到异常Bind挂载", Severity.LOW))
            }
            DetectorResult.Success(items)
        } catch (e: Throwable) {
            DetectorResult.Success(emptyList())
        }
    }
}

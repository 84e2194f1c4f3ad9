/*
 * Reports loop-device mounts that look unexpected in the mount table text held by the ScanContext.
 * A line counts when it names /dev/block/loop and contains none of the listed partition paths or
 * system package prefixes. The one-argument detect builds a safe context and delegates to the
 * two-argument one. Each such line becomes a high-severity FAIL item, and when none is found a
 * single PASS item is returned.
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

class LoopDeviceDetector : IDetector {
    override val id = "mount_loop"
    override val name = "Loop设备检测"
    override val category = DetectorCategory.MOUNT
    override val priority = 41

    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return try {
        val items = mutableListOf<DetectionItem>()

        // The Java-side text wins whenever it has at least one character, so the native copy is
        // read only when the Java copy is empty.
        val mountInfo = if (scanContext.mountInfo.length > 0) scanContext.mountInfo else scanContext.nativeMountInfo

        // Loop mounts mentioning these paths or system packages are expected
        val apexPaths = listOf(
            "/mnt/",
            "/system/",
            "/vendor/",
            "/product/",
            "/odm/",
            "/apex/",
            "com.android.",
            "com.miui.",
            "com.oppo.",
            "com.huawei.",
            "com.samsung.",
            "com.vivo."
        )

        // Find loop device mounts outside the expected paths
        val loopLines = mountInfo.lines()
            .filter { it.contains("/dev/block/loop") }
            .filterNot { line ->
                apexPaths.any { prefix -> line.contains(prefix) }
            }

        // Matching is by substring anywhere in the line. For example, a loop mount on
        // /data/adb/img is kept, but one whose line also mentions /apex/ is dropped.
        if (loopLines.isNotEmpty()) {
            // Only the first five offending lines are reported, so eight matches give five FAIL
            // items.
            loopLines.take(5).forEach { line ->
                items.add(DetectionItem(
                    item = "Loop设备",
                    status = DetectionStatus.FAIL,
                    description = "检测到非APEX Loop设备挂载: ${line.trim()}",
                    severity = Severity.HIGH
                ))
            }
        } else {
            items.add(DetectionItem(
                item = "Loop设备检测",
                status = DetectionStatus.PASS,
                description = "未检测到异常Loop设备",
                severity = Severity.LOW
            ))
        }

        DetectorResult.Success(items)
        } catch (e: Throwable) {
            // Any throwable yields a Success with no items at all, not even the PASS item.
            DetectorResult.Success(emptyList())
        }
    }
}

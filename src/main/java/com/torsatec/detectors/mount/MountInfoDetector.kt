package com.torsatec.detectors.mount

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import parser.MountPointParser

class MountInfoDetector : IDetector {
    override val id = "mount_info"
    override val name = "MountInfo检测"
    override val category = DetectorCategory.MOUNT
    override val priority = 40

    private val rootKeywords = listOf(
        "magisk", "zygisk", "ksu", "apatch", "susfs",
        "lspd", "frida", "riru", "kernelsu", "shamiko", "xposed"
    )

    // Known safe mount path prefixes — mounts to these paths are never flagged
    private val safeMountPrefixes = listOf(
        "/dev/block",       // Block device mounts
        "/dev/.android",    // Android runtime mounts
        "/mnt",
        "/system",          // System partition
        "/vendor",          // Vendor partition
        "/product",         // Product partition
        "/system_ext",      // System extension partition
        "/odm",             // ODM partition
        "/apex",            // APEX module mounts
        "/linkerconfig"     // Linker config mount
    )

    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // The Java copy is used first, and the native copy only when the Java copy is empty.
            val mountInfo = if (scanContext.mountInfo.length > 0) scanContext.mountInfo else scanContext.nativeMountInfo

            // Parse mount entries one by one, skip safe mount points, flag root keywords
            val anomalies = mutableListOf<String>()

            for (line in mountInfo.lines()) {
                if (line.isBlank()) continue

                // 1. Parse mount point of this entry
                val mountPoint = MountPointParser.parseMountPoint(line)

                // 2. Whitelist: skip lines whose mount point is in safe prefixes
                if (safeMountPrefixes.any { prefix -> mountPoint.startsWith(prefix) }) continue

                // 3. Check for root keywords in this specific mount entry
                for (keyword in rootKeywords) {
                    // The keyword is searched in the whole line, not only the mount point, and the
                    // match is case-sensitive. List order decides which keyword is reported.
                    if (line.contains(keyword)) {
                        anomalies.add("$keyword: ${line.trim()}")
                        break  // One match per entry is enough
                    }
                }
            }

            if (anomalies.isNotEmpty()) {
                // At most ten anomalies become items. Any further ones are dropped without a
                // count.
                anomalies.take(10).forEach { anomaly ->
                    items.add(DetectionItem(
                        item = "异常挂载",
                        status = DetectionStatus.FAIL,
                        description = anomaly,
                        severity = Severity.HIGH
                    ))
                }
            } else {
                items.add(DetectionItem(
                    item = "MountInfo检测",
                    status = DetectionStatus.PASS,
                    description = "未检测到异常挂载",
                    severity = Severity.LOW
                ))
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            // Any failure, including one from the parser, yields a Success with no items.
            DetectorResult.Success(emptyList())
        }
    }
}

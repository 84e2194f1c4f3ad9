/*
 * Probes a magisk binary through two shell commands and adds a HIGH FAIL item when either output
 * contains "Kitsune" or "Delta". Only the one-argument detect is overridden, and no ScanContext is
 * used, so each call runs both commands afresh. With no hits, a single LOW PASS item is returned,
 * and any Throwable is reported as PASS with its message.
 */
package com.torsatec.detectors.root

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.util.safeShellExec

/**
 * KitsuneMask检测器
 *
 * 检测特征：
 * 1. magisk --hide status 输出包含 Kitsune 或 Delta
 * 2. magisk -v 版本标识包含 Kitsune 或 Delta
 */
class KitsuneMaskDetector : IDetector {

    override val id = "kitsune_mask"
    override val name = "KitsuneMask检测"
    override val category = DetectorCategory.ROOT
    override val priority = 14

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // --- 1. 检查 magisk --hide status 命令 ---
            val hideStatus = safeShellExec("magisk --hide status")
            // Null or blank output skips the check, and the match is case-sensitive, so lowercase
            // "kitsune" would not count.
            if (hideStatus != null && hideStatus.isNotBlank()) {
                // The whole trimmed command output is copied into the detail, so multi-line output
                // ends up in one item.
                if (hideStatus.contains("Kitsune") || hideStatus.contains("Delta")) {
                    items.add(
                        DetectionItem(
                            name = "KitsuneMask MagiskHide",
                            status = DetectionStatus.FAIL,
                            detail = "magisk --hide status返回KitsuneMask特征: ${hideStatus.trim()}",
                            severity = Severity.HIGH
                        )
                    )
                }
            }

            // --- 2. 检查 magisk -v 版本标识 ---
            val versionOutput = safeShellExec("magisk -v")
            // The same substring test as above, applied to the version string; both checks can
            // fire, giving up to two FAIL items.
            if (versionOutput != null && versionOutput.isNotBlank()) {
                if (versionOutput.contains("Kitsune") || versionOutput.contains("Delta")) {
                    items.add(
                        DetectionItem(
                            name = "KitsuneMask版本标识",
                            status = DetectionStatus.FAIL,
                            detail = "magisk -v返回版本标识含Kitsune/Delta关键词: ${versionOutput.trim()}",
                            severity = Severity.HIGH
                        )
                    )
                }
            }

            // 如果什么都没发现，返回正常
            if (items.isEmpty()) {
                // PASS appears only when neither command output matched.
                items.add(
                    DetectionItem(
                        name = "KitsuneMask检测",
                        status = DetectionStatus.PASS,
                        detail = "未发现KitsuneMask/MagiskDelta相关痕迹",
                        severity = Severity.LOW
                    )
                )
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            // An exception yields PASS rather than FAIL, so a failed probe is never reported as a
            // detection.
            DetectorResult.Success(
                listOf(
                    DetectionItem(
                        name = "KitsuneMask检测",
                        status = DetectionStatus.PASS,
                        detail = "检测过程异常: ${e.message}",
                        severity = Severity.LOW
                    )
                )
            )
        }
    }
}

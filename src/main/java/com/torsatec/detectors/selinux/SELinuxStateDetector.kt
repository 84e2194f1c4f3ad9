/*
 * Judges SELinux enforcement from two sources and merges them into one item list. The sources are
 * the trimmed output of getenforce and the trimmed contents of /sys/fs/selinux/enforce. Permissive
 * or Disabled from getenforce each add a CRITICAL FAIL, as does '0' in the enforce file, while
 * Enforcing adds a PASS. When neither source adds anything, a generic PASS is appended, so a run
 * without exceptions always returns at least one item. Only the single-argument detect is defined
 * here.
 */
package com.torsatec.detectors.selinux

import android.content.Context

import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileRead
import com.torsatec.util.safeShellExec

/**
 * SELinux状态检测器
 * 使用 getenforce 命令 + /sys/fs/selinux/enforce 文件读取
 */
class SELinuxStateDetector : IDetector {
    override val id = "selinux_state"
    override val name = "SELinux状态检测"
    override val category = DetectorCategory.SELINUX
    override val priority = 50

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // 方法1: 使用getenforce命令
            val getenforceOutput = safeShellExec("getenforce")?.trim()

            // Only the exact strings "Permissive", "Disabled" and "Enforcing" add an item. Null
            // output or any other text adds nothing here.
            when (getenforceOutput) {
                "Permissive", "Disabled" -> {
                    items.add(
                        DetectionItem(
                            name = "SELinux模式",
                            status = DetectionStatus.FAIL,
                            detail = "SELinux处于${getenforceOutput}模式",
                            severity = Severity.CRITICAL
                        )
                    )
                }
                "Enforcing" -> {
                    items.add(
                        DetectionItem(
                            name = "SELinux模式",
                            status = DetectionStatus.PASS,
                            detail = "SELinux处于Enforcing模式",
                            severity = Severity.LOW
                        )
                    )
                }
            }

            // 方法2: 使用safeFileRead读取/sys/fs/selinux/enforce
            val enforceContent = safeFileRead("/sys/fs/selinux/enforce")?.trim()

            // Only an exact '0' after trimming adds a FAIL. A value of '1', any other text, or a
            // null read adds nothing, so an enforcing file produces no item of its own.
            if (enforceContent == "0") {
                items.add(
                    DetectionItem(
                        name = "SELinux强制标志",
                        status = DetectionStatus.FAIL,
                        detail = "SELinux强制标志被禁用: enforce=0",
                        severity = Severity.CRITICAL
                    )
                )
            }

            // 如果两个方法都没检出问题，添加PASS项
            if (items.isEmpty()) {
                // This fallback runs when getenforce gave null or unexpected text and the file did
                // not read '0'. For example, if both sources are unreadable, the result still
                // reports SELinux as normal.
                items.add(
                    DetectionItem(
                        name = "SELinux状态检测",
                        status = DetectionStatus.PASS,
                        detail = "SELinux状态正常",
                        severity = Severity.LOW
                    )
                )
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            // Any Throwable returns Success with no items, discarding any items already collected.
            DetectorResult.Success(emptyList())
        }
    }
}

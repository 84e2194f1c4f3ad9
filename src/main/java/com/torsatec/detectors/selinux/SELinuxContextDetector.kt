/*
 * Classifies the SELinux context string carried in ScanContext by its type field and emits exactly
 * one item. The string is split on colons and the third field is compared against a short list of
 * names. Any match yields a HIGH-severity FAIL that names every matching entry. The no-context
 * overload builds a ScanContext through createSafe() and runs the same logic.
 */
package com.torsatec.detectors.selinux

import android.content.Context

import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity

/**
 * SELinux上下文检测器
 * 通过ScanContext读取SELinux上下文
 */
class SELinuxContextDetector : IDetector {
    override val id = "selinux_context"
    override val name = "SELinux上下文检测"
    override val category = DetectorCategory.SELINUX
    override val priority = 51

    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // An empty string counts as unavailable and leads to the PASS item that reports the
            // context could not be read.
            val selinuxCtx = scanContext.selinuxContext.ifEmpty { null }
            if (selinuxCtx != null) {
                // 提取域名部分
                val parts = selinuxCtx.split(":")
                // Index 2 is the type in user:role:type:level form, so 'u:r:magisk:s0' gives
                // 'magisk'. Fewer than three fields leave domain empty, and an empty domain
                // matches none of the names.
                val domain = if (parts.size >= 3) parts[2] else ""

                val suspiciousDomains = listOf("magisk", "zygisk", "su", "ksu", "apatch")
                // A name matches by exact equality, as a prefix followed by an underscore, or as a
                // suffix preceded by one. For example, 'su_daemon' and 'my_su' match 'su', while
                // 'sudo' and 'untrusted_app' match nothing.
                val matchedDomains = suspiciousDomains.filter { domain == it || domain.startsWith("${it}_") || domain.endsWith("_${it}") }

                if (matchedDomains.isNotEmpty()) {
                    items.add(
                        DetectionItem(
                            name = "SELinux上下文异常",
                            status = DetectionStatus.FAIL,
                            detail = "检测到可疑上下文类型: ${matchedDomains.joinToString(", ")} (context: $selinuxCtx)",
                            severity = Severity.HIGH
                        )
                    )
                } else {
                    items.add(
                        DetectionItem(
                            name = "SELinux上下文",
                            status = DetectionStatus.PASS,
                            detail = "上下文正常: $selinuxCtx",
                            severity = Severity.LOW
                        )
                    )
                }
            } else {
                items.add(
                    DetectionItem(
                        name = "SELinux上下文检测",
                        status = DetectionStatus.PASS,
                        detail = "无法获取SELinux上下文",
                        severity = Severity.LOW
                    )
                )
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            // Any Throwable yields Success with an empty item list rather than an error result.
            DetectorResult.Success(emptyList())
        }
    }
}

/*
 * Runs four checks and adds a CRITICAL FAIL item per hit: fixed paths, the kernel module and
 * process lists taken from the ScanContext snapshot, and a live dmesg read. If nothing is found,
 * one LOW PASS item is added instead, and a caught Throwable becomes a PASS item with its message.
 * Unlike the sibling detectors, the try expression is not returned directly. It is stored as
 * baseResult and passed with the context and snapshot to DetectionGuardV2.enhanceKernelSu, and
 * that call's return value is what callers receive.
 */
package com.torsatec.detectors.root

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.guard.DetectionGuardV2
import com.torsatec.util.safeFileExists
import com.torsatec.util.safeShellExec

class KernelSUDetector : IDetector {

    override val id = "kernelsu"
    override val name = "KernelSU检测"
    override val category = DetectorCategory.ROOT
    override val priority = 12

    /**
     * Each path is checked on its own, so both existing yields two FAIL items.
     */
    private val filePaths = listOf(
        "/system/lib/modules/ksud.ko",
        "/sys/kernel/security/ksu/status",
    )

    /**
     * Builds a snapshot with ScanContext.createSafe() when none is given, so this path also ends
     * in the guard call.
     */
    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        val baseResult = try {
            val items = mutableListOf<DetectionItem>()

            // --- 1. 检查KernelSU文件 ---
            for (path in filePaths) {
                if (safeFileExists(path)) {
                    items.add(
                        DetectionItem(
                            name = "KernelSU文件: $path",
                            status = DetectionStatus.FAIL,
                            detail = "发现KernelSU相关文件/目录: $path",
                            severity = Severity.CRITICAL
                        )
                    )
                }
            }

            // --- 2. 检查KernelSU内核模块 (kernelsu/ksud) ---
            val modulesOutput = scanContext.procModules
            // Matching is a case-sensitive substring test, so "ksud" anywhere in a line counts,
            // while "KernelSU" in capitals does not.
            if (!modulesOutput.isBlank()) {
                val ksuModules = modulesOutput.lines().filter { line ->
                    line.contains("kernelsu") ||
                            line.contains("ksud")
                }
                // Emits one item per matching module line, with the line trimmed into the detail.
                for (mod in ksuModules) {
                    items.add(
                        DetectionItem(
                            name = "KernelSU内核模块",
                            status = DetectionStatus.FAIL,
                            detail = "发现KernelSU内核模块: ${mod.trim()}",
                            severity = Severity.CRITICAL
                        )
                    )
                }
            }

            // --- 3. 检查KernelSU进程 (ksud) ---
            val psOutput = scanContext.psOutput
            // A blank ps snapshot skips this check; there is no fallback command here.
            if (!psOutput.isBlank()) {
                // A plain substring test, so any ps line containing ksud, including longer names,
                // produces its own item.
                val ksuProcesses = psOutput.lines().filter { line ->
                    line.contains("ksud")
                }
                for (proc in ksuProcesses) {
                    items.add(
                        DetectionItem(
                            name = "KernelSU进程",
                            status = DetectionStatus.FAIL,
                            detail = "发现KernelSU相关进程: ${proc.trim()}",
                            severity = Severity.CRITICAL
                        )
                    )
                }
            }

            // --- 4. 检查内核日志(dmesg)中KernelSU相关日志 ---
            val dmesgOutput = safeShellExec("dmesg")
            if (dmesgOutput != null) {
                // Only lowercase "kernelsu" counts, and all matching lines are reported as a
                // single item with their count.
                val ksuDmesgLines = dmesgOutput.lines().filter {
                    line -> line.contains("kernelsu")
                }
                if (ksuDmesgLines.isNotEmpty()) {
                    items.add(
                        DetectionItem(
                            name = "KernelSU dmesg",
                            status = DetectionStatus.FAIL,
                            detail = "dmesg中发现KernelSU相关日志，共${ksuDmesgLines.size}条",
                            severity = Severity.CRITICAL
                        )
                    )
                }
            }

            // PASS is added only when all four checks found nothing.
            if (items.isEmpty()) {
                items.add(
                    DetectionItem(
                        name = "KernelSU检测",
                        status = DetectionStatus.PASS,
                        detail = "未发现KernelSU相关痕迹",
                        severity = Severity.LOW
                    )
                )
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            // Findings collected before the throw are dropped, and the error text goes into the
            // detail of a PASS item.
            DetectorResult.Success(
                listOf(
                    DetectionItem(
                        name = "KernelSU检测",
                        status = DetectionStatus.PASS,
                        detail = "检测过程异常: ${e.message}",
                        severity = Severity.LOW
                    )
                )
            )
        }
        // Both the normal result and the exception placeholder reach this call, so the guard sees
        // a Success holding either findings, the PASS item or the error item.
        return DetectionGuardV2.enhanceKernelSu(baseResult, context, scanContext)
    }
}

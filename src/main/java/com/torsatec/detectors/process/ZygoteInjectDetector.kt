/*
 * Looks for injection traces in the zygote processes and the current process through five checks
 * that share one item list: keyword scans of zygote maps, a comm versus cmdline comparison, a
 * count of distinct .so paths, suspicious environ entries, and lines present in the native maps
 * view but absent from the Java one. Checks three to five read from the ScanContext and each has
 * its own catch, so a failure skips only that check. The assembled result, or a PASS fallback
 * after an escaped throw, is always handed to DetectionGuardV2.enhanceZygoteInjection, whose
 * return value is what callers receive.
 */
package com.torsatec.detectors.process

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.guard.DetectionGuardV2
import com.torsatec.util.safeFileRead
import com.torsatec.util.safeShellExec

// Zygote注入检测器 - 检测Zygote进程的异常注入
// 核心逻辑: 检测zygote进程maps、进程名、environ以及Java/Native层maps差异
class ZygoteInjectDetector : IDetector {
    override val id = "proc_zygote_inject"
    override val name = "Zygote注入检测"
    override val category = DetectorCategory.PROCESS
    override val priority = 61

    // 常见Zygote注入库特征
    private val injectKeywords = listOf(
        "libzygisk", "magisk", "riru"
    )

    /**
     * Supplies a ScanContext from ScanContext.createSafe(), so both entry points end in the same
     * guard call.
     */
    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        val result = try {
            val items = mutableListOf<DetectionItem>()

            // 检测1: 解析zygote进程的maps文件
            val zygotePids = mutableListOf<String>()
            val zygote64Pid = safeShellExec("pidof zygote64")?.trim()
            val zygotePid = safeShellExec("pidof zygote")?.trim()
            if (!zygote64Pid.isNullOrBlank()) {
                // pidof prints space-separated PIDs, so splitting and dropping blanks turns '123
                // 456' into two entries; zygote64 PIDs come first, then zygote.
                zygotePids.addAll(zygote64Pid.split(" ").filter { it.isNotBlank() })
            }
            if (!zygotePid.isNullOrBlank()) {
                zygotePids.addAll(zygotePid.split(" ").filter { it.isNotBlank() })
            }

            // Set only when at least one zygote maps file returned text; it stays false when no
            // PID was found, and the check below also needs a non-empty PID list, so no warning is
            // raised in that case.
            var zygoteMapsAccessible = false
            for (pid in zygotePids) {
                val zygoteMaps = safeFileRead("/proc/$pid/maps")
                if (zygoteMaps.isNullOrEmpty()) continue  // null或空=不可读
                zygoteMapsAccessible = true

                // 检测可疑的注入库
                for (keyword in injectKeywords) {
                    // Adds one CRITICAL item per keyword per readable PID, so the same library
                    // seen in both zygote and zygote64 produces two items.
                    if (zygoteMaps.contains(keyword)) {
                        items.add(
                            DetectionItem(
                                name = "Zygote注入: $keyword",
                                status = DetectionStatus.FAIL,
                                detail = "Zygote(PID:$pid) maps中发现注入库: $keyword",
                                severity = Severity.CRITICAL,
                            )
                        )
                    }
                }
            }

            // 当有Zygote PID但所有maps都不可读: 上报WARNING
            if (zygotePids.isNotEmpty() && !zygoteMapsAccessible) {
                items.add(
                    DetectionItem(
                        name = "Zygote maps不可读",
                        status = DetectionStatus.WARNING,
                        detail = "无法读取zygote进程maps（需要root权限）",
                        severity = Severity.LOW,
                    )
                )
            }

            // 检测2: /proc/self/cmdline是否被修改
            val cmdline = safeFileRead("/proc/self/cmdline")?.trim()
            val comm = safeFileRead("/proc/self/comm")?.trim()
            if (!cmdline.isNullOrEmpty() && !comm.isNullOrEmpty()) {
                // comm是进程名(取前15字符)，应出现在cmdline中
                val comm15 = comm.take(15)
                // Flags only when the first 15 characters of comm are absent from cmdline and comm
                // does not contain the package name. Example: comm 'com.example.app' and cmdline
                // 'com.example.app:remote' match, so nothing is added.
                if (!cmdline.startsWith(comm15) && !cmdline.contains(comm15) && !comm.contains(context.packageName)) {
                    items.add(
                        DetectionItem(
                            name = "进程名不一致",
                            status = DetectionStatus.FAIL,
                            detail = "cmdline($cmdline)与comm($comm)不一致，可能被篡改",
                            severity = Severity.CRITICAL,
                        )
                    )
                }
            }

            // 检测3: 统计maps中加载的不同.so文件数量
            try {
                val maps = scanContext.maps
                val soFiles = maps.lines()
                    .filter { it.contains(".so") }
                    .mapNotNull { line ->
                        val parts = line.trim().split(Regex("\\s+"))
                        // Lines with fewer than six fields carry no pathname and are dropped;
                        // otherwise the last token is taken as the path, and distinct() makes a
                        // library mapped in several segments count once.
                        if (parts.size >= 6) parts.last() else null
                    }
                    .distinct()

                // SO文件数量超过500视为异常
                if (soFiles.size > 500) {
                    // Reached only when more than 500 distinct paths exist; exactly 500 adds
                    // nothing.
                    items.add(
                        DetectionItem(
                            name = "SO文件数量异常",
                            status = DetectionStatus.WARNING,
                            detail = "maps中加载了${soFiles.size}个不同的.so文件，数量异常偏多(>500)",
                            severity = Severity.MEDIUM,
                        )
                    )
                }
            } catch (_: Throwable) {}

            // 检测4: environ残留检测
            try {
                val envContent = scanContext.environContent
                if (envContent.isNotEmpty()) {
                    // environ是NUL分隔的KEY=VALUE列表
                    val envEntries = envContent.split('\u0000')
                    // Substring matching means any entry whose name or value mentions these words
                    // counts, and only the first three matches appear in the detail, joined by ';
                    // '.
                    val suspicious = envEntries.filter {
                        it.contains("LD_PRELOAD") || it.contains("LD_LIBRARY_PATH") ||
                        it.contains("magisk") || it.contains("zygisk")
                    }
                    if (suspicious.isNotEmpty()) {
                        items.add(
                            DetectionItem(
                                name = "environ残留检测",
                                status = DetectionStatus.FAIL,
                                detail = "environ中发现可疑变量: ${suspicious.take(3).joinToString("; ")}",
                                severity = Severity.HIGH,
                            )
                        )
                    }
                }
            } catch (_: Throwable) {}

            // 检测5: Java层maps vs Native层maps差异检测
            try {
                val javaMaps = scanContext.maps
                val nativeMaps = scanContext.nativeMaps
                if (javaMaps.isNotEmpty() && nativeMaps.isNotEmpty()) {
                    // Whole lines are compared as set members, so a native line counts as hidden
                    // unless the identical text, addresses included, appears in the Java view.
                    val javaSet = javaMaps.lines().filter { it.isNotBlank() }.toSet()
                    val nativeSet = nativeMaps.lines().filter { it.isNotBlank() }.toSet()
                    // native有但java没有的映射
                    val hidden = nativeSet - javaSet
                    // Only hidden lines naming magisk, zygisk or riru matter; the detail reports
                    // how many there are, not their text.
                    val suspicious = hidden.filter {
                        it.contains("magisk") || it.contains("zygisk") || it.contains("riru")
                    }
                    if (suspicious.isNotEmpty()) {
                        items.add(
                            DetectionItem(
                                name = "maps Java/Native差异",
                                status = DetectionStatus.FAIL,
                                detail = "Native层发现${suspicious.size}条Java层不可见的可疑映射",
                                severity = Severity.HIGH,
                            )
                        )
                    }
                }
            } catch (_: Throwable) {}

            if (items.isEmpty()) {
                items.add(
                    DetectionItem(
                        name = "Zygote注入检查",
                        status = DetectionStatus.PASS,
                        detail = "未发现Zygote注入痕迹",
                        severity = Severity.LOW,
                    )
                )
            }

            DetectorResult.Success(items)
        } catch (_: Throwable) {
            // An escaped throw becomes a PASS fallback that still goes through the guard call
            // below.
            DetectorResult.Success(listOf(DetectionItem("Zygote注入检查", DetectionStatus.PASS, "检测完成(异常安全退出)", Severity.LOW)))
        }
        // Runs on both the normal result and the fallback, so the returned value is whatever this
        // call produces from them.
        return DetectionGuardV2.enhanceZygoteInjection(result, context, scanContext)
    }
}

/*
 * Looks for traces of a ZygiskSU-style root setup through three independent checks run in order: a
 * process listing, the current process's environment block, and a system property read through
 * NativeBridge. Each check sits in its own try block, so a failure in one drops only that check's
 * items and the others still run. Findings go into one list that is returned as a Success. Only
 * the process check ever adds a PASS item, so the other two checks add nothing when clean.
 */
package com.torsatec.detectors.hook

import android.content.Context
import com.torsatec.core.NativeBridge
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileRead
import com.torsatec.util.safeShellExec

/**
 * 检测 ZygiskSU 动态注入方案的 Root 残留：
 * rezygiskd 常驻进程、/proc/self/environ 可疑变量、Native 属性强校验。
 */
class ZygiskSUDetector : IDetector {
    override val id = "zygisk_su"
    override val name = "ZygiskSU伪装检测"
    override val category = DetectorCategory.HOOK
    override val priority = 21

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // 1. 检测 rezygiskd 守护进程
            try {
                // A null shell result becomes an empty string, which counts as no match and so
                // yields the PASS item rather than no item.
                val psOut = safeShellExec("ps -A") ?: ""
                if (psOut.contains("rezygiskd")) {
                    items.add(DetectionItem("rezygiskd进程",
                        DetectionStatus.FAIL,
                        "发现rezygiskd进程运行中", Severity.CRITICAL))
                } else {
                    items.add(DetectionItem("rezygiskd进程",
                        DetectionStatus.PASS,
                        "未发现rezygiskd进程", Severity.LOW))
                }
            } catch (e: Throwable) {
                // 静默处理,不影响检测流程
            }

            // 2. 检查 /proc/self/environ
            try {
                val environ = safeFileRead("/proc/self/environ") ?: ""
                if (environ.isNotEmpty()) {
                    val vars = environ.split('\u0000')
                    val suspiciousVars = vars.filter { v ->
                        v.contains("LD_PRELOAD") || v.contains("zygisk") || v.contains("magisk")
                    }
                    if (suspiciousVars.isNotEmpty()) {
                        items.add(DetectionItem("environ异常检测",
                            DetectionStatus.FAIL,
                            "environ中发现可疑变量: ${suspiciousVars.take(3).joinToString("; ")}",
                            Severity.HIGH))
                    }
                    if (vars.size < 3) {
                        items.add(DetectionItem("environ数量异常",
                            DetectionStatus.WARNING,
                            "environ变量数量异常偏少: ${vars.size}个", Severity.MEDIUM))
                    }
                }
            } catch (e: Throwable) {
                // 静默处理,不影响检测流程
            }

            // 3. Native 属性强校验：persist.zygisk.enable
            try {
                val zygiskEnable = NativeBridge.safeReadProperty("persist.zygisk.enable")
                // Empty and "0" both count as disabled; any other value, such as "1", is reported.
                if (zygiskEnable.isNotEmpty() && zygiskEnable != "0") {
                    items.add(DetectionItem("Zygisk属性(Native)",
                        DetectionStatus.FAIL,
                        "persist.zygisk.enable=$zygiskEnable", Severity.HIGH))
                }
            } catch (e: Throwable) {
                // 静默处理,不影响检测流程
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            DetectorResult.Success(emptyList())
        }
    }
}

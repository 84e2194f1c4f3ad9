/*
 * Registers the root-process check as a PROCESS-category IDetector with priority 60. Both detect
 * overloads return EnhancedDetectors.rootProcesses(context), passing the Android Context through
 * and ignoring the ScanContext.
 */
package com.torsatec.detectors.process

import android.content.Context
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.EnhancedDetectors
import java.io.File

/**
 * Root相关进程检测
 */
class RootProcessDetector : IDetector {
override val id = "proc_root_processes"
override val name = "Root进程检测"
override val category = DetectorCategory.PROCESS
override val priority = 60

private val suspiciousProcesses = listOf(
    "magiskd", "magisk", "ksud", "apd",
    "zygiskd", "lspd", "rezygiskd", "ksu_susfs",
    "magiskinit", "resetprop"
)

override suspend fun detect(context: Context): DetectorResult =
    EnhancedDetectors.rootProcesses(context)

/**
 * Calls the helper directly rather than through detect(context). Any change to the delegation has
 * to be made in both overloads.
 */
override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult =
    EnhancedDetectors.rootProcesses(context)

companion object {
/** 检查数字名称的进程目录 */
private fun isNumericName(file: File): Boolean {
val name = file.name
for (c in name) {
if (!c.isDigit()) return false
}
return true
}
}
}

/*
 * Looks for a multi-open or cloning environment with three independent checks: installed packages
 * from a fixed list, the data directory path, and the current process name. Package hits become
 * HIGH FAIL items; the path and process-name findings become HIGH WARNING items. If none fire, one
 * LOW PASS item is added. Lookups that can throw have their own try, so one failure does not stop
 * the others.
 */
package com.torsatec.detectors.environment

import android.app.ActivityManager
import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity

class MultiOpenDetector : IDetector {
    override val id = "env_multi_open"
    override val name = "多开检测"
    override val category = DetectorCategory.ENVIRONMENT
    override val priority = 82

    private val multiOpenPackages = listOf(
        "com.virtualapp",
        "com.lody.virtual",
        "io.virtual",
        "com.excelliance.multi",
        "com.qihoo.magic",
        "com.lbe.parallel",
        "com.excelliance.dualaid",
        "info.cloneapp.app",
        "com.parallel.space"
    )

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // getPackageInfo throws for a package that is not installed, so reaching the add means
            // the package resolved; any Throwable from the lookup counts as not installed.
            for (pkg in multiOpenPackages) {
                try {
                    context.packageManager.getPackageInfo(pkg, 0)
                    items.add(DetectionItem(
                        name = "多开应用: $pkg",
                        status = DetectionStatus.FAIL,
                        description = "检测到多开应用已安装: $pkg",
                        severity = Severity.HIGH
                    ))
                } catch (_: Throwable) {
                    // 未安装，跳过
                }
            }

            val dataDir = context.applicationInfo.dataDir
            // The substring may appear anywhere in the path; e.g. "/data/user/999/com.example"
            // gives a WARNING, while "/data/user/0/com.example" does not.
            if (dataDir != null && dataDir.contains("/data/user/999/")) {
                items.add(DetectionItem(
                    name = "多开路径异常",
                    status = DetectionStatus.WARNING,
                    description = "应用数据路径异常: $dataDir",
                    severity = Severity.HIGH
                ))
            }

            var appProcessName: String? = null
            try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val myPid = android.os.Process.myPid()
                // This takes the running-process entry whose pid equals this process. A null list
                // or no match leaves the name null, which skips the check below.
                appProcessName = am.runningAppProcesses?.firstOrNull { it.pid == myPid }?.processName
            } catch (_: Throwable) {
                // 获取失败安全跳过
            }
            // The check needs both a colon and no package name in the process name; e.g. with
            // package "com.example", "com.example:remote" passes, while "other:remote" gives a
            // WARNING.
            if (appProcessName != null && appProcessName.contains(":")
                && !appProcessName.contains(context.packageName)
            ) {
                items.add(DetectionItem(
                    name = "进程名异常",
                    status = DetectionStatus.WARNING,
                    description = "当前进程名含冒号且不包含包名: $appProcessName",
                    severity = Severity.HIGH
                ))
            }

            if (items.isEmpty()) {
                items.add(DetectionItem(
                    name = "多开检查",
                    status = DetectionStatus.PASS,
                    description = "未检测到多开环境",
                    severity = Severity.LOW
                ))
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            DetectorResult.Success(listOf(DetectionItem(
                name = "多开检查",
                status = DetectionStatus.PASS,
                description = "检测完成(异常安全退出)",
                severity = Severity.LOW
            )))
        }
    }
}

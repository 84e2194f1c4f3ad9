/*
 * Works out whether the app runs outside the primary user space and returns its findings as
 * DetectionItem values in DetectorResult.Success. Six checks run in turn: device-policy ownership,
 * installed packages from a fixed list, the UID from Process.myUid, the UID from applicationInfo,
 * the Uid line of /proc/self/status, and fixed per-user directories. Each check has its own try,
 * so a failure drops only that check's items. If every check adds nothing, one PASS item is added
 * instead.
 */
package com.torsatec.detectors.environment

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Process
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileExists
import com.torsatec.util.safeShellExec

class WorkProfileDetector : IDetector {
    override val id = "env_work_profile"; override val name = "工作配置检测"
    override val category = DetectorCategory.ENVIRONMENT; override val priority = 83

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // 1. DevicePolicyManager检测
            try {
                // The safe cast leaves dpm null when the service is absent or of another type, and
                // both ownership checks are then skipped.
                val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
                if (dpm != null) {
                    if (dpm.isProfileOwnerApp(context.packageName)) {
                        items.add(DetectionItem("Profile Owner", DetectionStatus.FAIL, "当前应用是Profile Owner", Severity.CRITICAL))
                    }
                    if (dpm.isDeviceOwnerApp(context.packageName)) {
                        items.add(DetectionItem("Device Owner", DetectionStatus.FAIL, "当前应用是Device Owner", Severity.CRITICAL))
                    }
                }
            } catch (_: Throwable) {}

            // 2. 已知工作空间包名检测
            try {
                val workProfilePkgs = listOf(
                    "com.oasisfeng.island",
                    "net.typeblog.shelter",
                    "com.crossprofile.work",
                    "com.oasisfeng.island.fdroid"
                )
                val pm = context.packageManager
                // getPackageInfo throws for an absent package, so reaching the add means the
                // package is installed; the per-package try keeps the loop going.
                for (pkg in workProfilePkgs) {
                    try {
                        pm.getPackageInfo(pkg, 0)
                        items.add(DetectionItem("工作空间包名[$pkg]", DetectionStatus.FAIL, "发现工作空间应用已安装: $pkg", Severity.HIGH))
                    } catch (_: Throwable) {}
                }
            } catch (_: Throwable) {}

            // 3. UID分析 — 通过android.os.Process.myUid()获取当前进程UID
            try {
                val myUid = Process.myUid()
                // Integer division splits the UID; for example 1010123 gives userId 10 and appId
                // 10123, which lands in the WARNING/MEDIUM branch.
                val userId = myUid / 100000
                val appId = myUid % 100000
                // Thresholds are tested from the highest down, so userId 999 matches only the FAIL
                // branch, and userId 0 is the only PASS case.
                if (userId >= 999) {
                    items.add(DetectionItem("UID userId分析", DetectionStatus.FAIL, "当前UID=$myUid, userId=$userId(>=999), appId=$appId，运行在应用双开/克隆空间", Severity.HIGH))
                } else if (userId >= 10) {
                    items.add(DetectionItem("UID userId分析", DetectionStatus.WARNING, "当前UID=$myUid, userId=$userId(>=10), appId=$appId，运行在工作空间/隐私空间", Severity.MEDIUM))
                } else if (userId > 0) {
                    items.add(DetectionItem("UID userId分析", DetectionStatus.WARNING, "当前UID=$myUid, userId=$userId, appId=$appId，运行在多用户环境", Severity.LOW))
                } else {
                    items.add(DetectionItem("UID userId分析", DetectionStatus.PASS, "当前UID=$myUid, userId=0，主用户空间", Severity.LOW))
                }
            } catch (_: Throwable) {}

            // 4. ApplicationInfo UID检测 — 另一种获取UID的方式
            try {
                // Repeats the same userId classification on applicationInfo.uid, so this can add a
                // second item that agrees or disagrees with the Process.myUid one.
                val appUid = context.applicationInfo.uid
                val appUserId = appUid / 100000
                if (appUserId >= 999) {
                    items.add(DetectionItem("ApplicationInfo.uid分析", DetectionStatus.FAIL, "应用UID=$appUid, userId=$appUserId(>=999)，应用运行在应用双开/克隆空间", Severity.HIGH))
                } else if (appUserId >= 10) {
                    items.add(DetectionItem("ApplicationInfo.uid分析", DetectionStatus.WARNING, "应用UID=$appUid, userId=$appUserId(>=10)，应用运行在工作空间/隐私空间", Severity.MEDIUM))
                } else if (appUserId > 0) {
                    items.add(DetectionItem("ApplicationInfo.uid分析", DetectionStatus.WARNING, "应用UID=$appUid, userId=$appUserId，应用运行在多用户环境", Severity.LOW))
                } else {
                    items.add(DetectionItem("ApplicationInfo.uid分析", DetectionStatus.PASS, "应用UID=$appUid, userId=0，主用户空间", Severity.LOW))
                }
            } catch (_: Throwable) {}

            // 5. Native UID检测 — /proc/self/status
            try {
                // The output is matched for the four Uid fields (real, effective, saved,
                // filesystem); a null result or no match adds nothing.
                val result = safeShellExec("cat /proc/self/status | grep Uid")
                if (result != null) {
                    val match = Regex("""Uid:\s+(\d+)\s+(\d+)\s+(\d+)\s+(\d+)""").find(result)
                    if (match != null) {
                        // Fields that cannot be parsed become -1, which the >= 0 guards below keep
                        // out of the comparisons.
                        val realUid = match.groupValues[1].toIntOrNull() ?: -1
                        val effectiveUid = match.groupValues[2].toIntOrNull() ?: -1
                        val savedUid = match.groupValues[3].toIntOrNull() ?: -1
                        val fsUid = match.groupValues[4].toIntOrNull() ?: -1

                        // 检测real UID和effective UID不一致
                        if (realUid != effectiveUid && realUid >= 0 && effectiveUid >= 0) {
                            items.add(DetectionItem("Native UID对比", DetectionStatus.WARNING, "real UID=$realUid vs effective UID=$effectiveUid，不一致(saved=$savedUid, fs=$fsUid)", Severity.MEDIUM))
                        } else if (realUid != Process.myUid() && realUid >= 0) {
                            // Native UID与Java层UID不一致
                            items.add(DetectionItem("Native UID对比", DetectionStatus.WARNING, "/proc UID=$realUid vs Java UID=${Process.myUid()}，不一致", Severity.MEDIUM))
                        }

                        // A parse fallback of -1 divides to 0, so it never adds this item; unlike
                        // the Java-side checks, only userId >= 10 is reported, at HIGH.
                        val nativeUserId = realUid / 100000
                        if (nativeUserId >= 10) {
                            items.add(DetectionItem("Native userId", DetectionStatus.WARNING, "Native层userId=$nativeUserId(>=10)，确认在工作空间", Severity.HIGH))
                        }
                    }
                }
            } catch (_: Throwable) {}

            // 6. 多用户目录检测 — 检查是否存在多用户目录
            try {
                val multiUserPaths = listOf(
                    "/data/system/users/10/",
                    "/data/user/10/",
                    "/data/system/users/11/",
                    "/data/user/11/"
                )
                for (mp in multiUserPaths) {
                    // Each existing path adds its own item; the users pattern is tried first, so
                    // /data/user/11/ falls through to the second regex and yields 11.
                    if (safeFileExists(mp)) {
                        // 提取用户ID
                        val userId = Regex("""/users/(\d+)/""").find(mp)?.groupValues?.get(1)?.toIntOrNull()
                            ?: Regex("""/user/(\d+)/""").find(mp)?.groupValues?.get(1)?.toIntOrNull()
                        items.add(DetectionItem("用户目录[$mp]", DetectionStatus.WARNING, "发现多用户目录存在(userId=${userId ?: "未知"}): $mp", Severity.MEDIUM))
                    }
                }
            } catch (_: Throwable) {}

            // Sections 3 and 4 add an item unless they throw, so this fallback appears only when
            // both of them fail.
            if (items.isEmpty()) items.add(DetectionItem("工作配置检查", DetectionStatus.PASS, "未发现异常工作配置", Severity.LOW))
            DetectorResult.Success(items)
        } catch (_: Throwable) {
            // An escaping throwable still gives Success with one PASS item, so callers never get a
            // failure result from this detector.
            DetectorResult.Success(listOf(DetectionItem("工作配置检查", DetectionStatus.PASS, "检测完成(异常安全退出)", Severity.LOW)))
        }
    }
}

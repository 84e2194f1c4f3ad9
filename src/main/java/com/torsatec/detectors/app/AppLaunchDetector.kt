/*
 * Checks each name in a merged probe list against the PackageManager in up to three ways. It adds
 * one HIGH-severity FAIL item per package it finds, or a single LOW PASS item when none is found.
 * The list comes from passing the inline names through ExtendedDetection.mergeList once per
 * instance, so what is probed is whatever that call returns. After the loop, the item list is
 * handed to ExtendedDetection.appendEdXposedDetection. The items are then wrapped in
 * DetectorResult.Success and passed to DetectionGuardV2.enhanceViolationApps, and that call's
 * return value is what callers receive.
 */
package com.torsatec.detectors.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.guard.DetectionGuardV2
import com.torsatec.patch.ExtendedDetection

/**
 * 违规应用启动检测器
 * 
 * 功能：遍历违规应用包名，检测应用是否已安装且可启动
 * 附加：EdXposed 检测（见 ExtendedDetection）
 */
class AppLaunchDetector : IDetector {
    override val id = "app_launch_probe"
    override val name = "违规应用探测"
    override val category = DetectorCategory.APP
    override val priority = 136

    /**
     * Evaluated once when the detector is constructed; detect iterates the list mergeList returns,
     * not the inline literal, so entries added or removed there change what gets probed.
     */
    private val probePackages: List<String> = ExtendedDetection.mergeList(listOf(
        // Root 管理器
        "com.topjohnwu.magisk",
        "com.topjohnwu.magisk.alpha",
        "com.topjohnwu.magisk.delta",
        "io.github.vvb2060.magisk",
        "io.github.huskydg.magisk",
        "me.weishu.kernelsu",
        "com.rifsxd.ksunext",
        "com.sukisu.ultra",
        "io.github.a13e300.ksuwebui",
        "me.bmax.apatch",
        "me.garfieldhan.apatch.next",
        "eu.chainfire.supersu",
        "com.koushikdutta.superuser",
        "com.noshufou.android.su",
        // MT 管理器
        "bin.mt.plus",
        "bin.mt.plus.canary",
        "bin.mt.plus.pro",
        "bin.mt.plus.mtz",
        // Hook 框架
        "org.lsposed.manager",
        "org.lsposed.lspd",
        "org.lsposed.lspatch",
        "org.lsposed.dirtysepolicy",
        "com.jingmatrix.vector",
        "de.robv.android.xposed.installer",
        // Xposed 管理器变种
        "org.meowcat.edxposed.manager",
        "com.solohsu.android.edxp.manager",
        "com.solohsu.xposed.manager",
        "edxp.manager",
        "me.weishu.exp",
        "me.weishu.taichi",
        "com.taichi.dreamland",
        // 应用列表隐藏工具及其他 Hook 工具
        "com.tsng.apptoolkit",
        "com.tsng.hideapplist",
        "com.tsng.hidemyapplist",
        "github.com.tsng.hidemyapplist",
        "com.saurik.substrate",
        "com.zachspong.modxposed",
        "com.android.hook",
        "org.meowcat.telehook",
        "io.github.libxposed",
        "re.frida.server",
        // 调试工具
        "com.termux",
        "com.termux.api",
        // Root 隐藏/管理工具
        "com.devadvance.rootcloak",         // RootCloak
        "com.devadvance.rootcloakplus",     // RootCloak Plus
        "com.amphoras.hidemyroot",          // Hide My Root
        "com.amphoras.hidemyrootadfree",    // Hide My Root 免广告版
        "com.dergoogler.mmrl",              // MMRL
        "com.dergoogler.mmrl.wx",           // MMRL WebX
        // 分身/隔离类应用
        "com.oasisfeng.island",             // Island
        "net.typeblog.shelter",             // Shelter
        "com.crossprofile.work",
        "com.oasisfeng.island.fdroid",      // Island F-Droid版
        "stericson.busybox",                // BusyBox
        "com.kingouser.com",                // KingRoot
        "com.thirdparty.superuser",         // Superuser
        "github.com.tornaco.android.thanox", // Thanox
        "com.oasisfeng.greenify"            // Greenify
    ))

    override suspend fun detect(context: Context): DetectorResult {
        val items = mutableListOf<DetectionItem>()
        // Only method 3 uses this local; methods 1 and 2 call context.packageManager directly,
        // which gives the same manager.
        val pm = context.packageManager

        for (pkg in probePackages) {
            // found records a hit from any of the three probes. launchable is set only by method
            // 3, so a package seen by method 1 or 2 gets the shorter detail text even if it has a
            // launcher activity.
            var found = false
            var launchable = false

            // 方法1: 直接查询包信息
            try {
                // MATCH_UNINSTALLED_PACKAGES also matches packages that were uninstalled but kept
                // their data, so those count as found. Any Throwable, NameNotFoundException
                // included, just leaves found false.
                context.packageManager.getPackageInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES)
                found = true
                // 不排除系统应用 — 预装的 root 管理器也会被检出
            } catch (pmE: Throwable) {
                // 查询失败时交由方法2验证
            }

            // 方法2: 如果未检测到已安装，尝试查询启动器 Activity
            if (!found) {
                try {
                    // Asks for MAIN/LAUNCHER activities limited to this package. A non-empty
                    // result counts as found, and any exception is swallowed so the package still
                    // reaches method 3.
                    val launchIntent = Intent(Intent.ACTION_MAIN).apply {
                        addCategory(Intent.CATEGORY_LAUNCHER)
                        setPackage(pkg)
                    }
                    val resolved = context.packageManager.queryIntentActivities(
                        launchIntent, PackageManager.MATCH_UNINSTALLED_PACKAGES
                    )
                    if (resolved.isNotEmpty()) {
                        found = true
                    }
                } catch (e: Throwable) { }
            }

            // 方法3: 再次深度尝试获取启动Intent，验证包是否可被启动
            try {
                // Method 3 runs only when both earlier probes missed. getLaunchIntentForPackage
                // returns null when the package has no launch entry, so a non-null intent sets
                // both flags at once.
                if (!found) {
                    val launchIntent = pm.getLaunchIntentForPackage(pkg)
                    if (launchIntent != null) {
                        found = true
                        launchable = true
                    }
                }
                // A package found by any method is reported exactly once. For example, a hit from
                // getPackageInfo yields the text without the launchable clause, while a hit from
                // method 3 yields the longer text.
                if (found) {
                    val detail = if (launchable) "探测到已安装的违规应用，系统可启动该应用" else "探测到已安装的违规应用"
                    items.add(DetectionItem(
                        title = "违规应用: $pkg",
                        status = DetectionStatus.FAIL,
                        detail = detail,
                        severity = Severity.HIGH
                    ))
                }
            } catch (e: Throwable) { }
        }

        // The PASS item is added before the EdXposed step, so the final list can hold this PASS
        // alongside whatever that step appends.
        if (items.isEmpty()) {
            items.add(DetectionItem(
                title = "违规应用探测",
                status = DetectionStatus.PASS,
                detail = "未探测到已安装的违规应用",
                severity = Severity.LOW
            ))
        }

        // 追加 EdXposed 检测结果
        ExtendedDetection.appendEdXposedDetection(context, items)

        // The detector's result is whatever enhanceViolationApps returns for this Success, not the
        // Success object built here.
        return DetectionGuardV2.enhanceViolationApps(
            DetectorResult.Success(items),
            context
        )
    }
}

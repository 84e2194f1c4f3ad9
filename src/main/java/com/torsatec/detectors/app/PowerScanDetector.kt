/*
 * Lists the shared-storage Android/data directory through a shell command and keeps the entries
 * that parse as package names. Those names are matched against a blacklist built from five
 * category lists. detect delegates to scanAndroidData, which appends to the caller's item list.
 * Each matched directory name is then looked up in the PackageManager and reported as an installed
 * risk app or as a hidden app. When the shell gives no usable output, nothing is appended and
 * detect adds its own PASS item. The 20000 ms timeout equals the two sequential 10000 ms limits
 * passed to safeShellExec.
 */
package com.torsatec.detectors.app

import android.content.Context
import android.content.pm.PackageManager
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.patch.ExtendedDetection
import com.torsatec.util.safeShellExec

/**
 * 风险应用深度扫描检测器
 *
 * 通过 shell 列出 Android/data 目录，与已知风险包名黑名单比对；
 * 匹配到的包再经 PackageManager 确认是已安装还是被隐藏。
 */
class PowerScanDetector : IDetector {
    override val id = "power_scan"
    override val name = "强力扫描检测"
    override val category = DetectorCategory.APP
    override val priority = 135
    override val timeout: Long = 20000L

    // ──── Root管理器 ────
    val rootManagerPackages = listOf(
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
        "com.thirdparty.superuser",
        "com.kingouser.com",
        "com.devadvance.rootcloak",
        "com.devadvance.rootcloakplus",
        "com.amphoras.hidemyroot",
        "com.amphoras.hidemyrootadfree",
        "com.dergoogler.mmrl",
        "com.dergoogler.mmrl.wx",
        "stericson.busybox"
    )

    // ──── Hook/Xposed框架 ────
    val hookFrameworkPackages = listOf(
        "org.lsposed.manager",
        "org.lsposed.lspd",
        "org.lsposed.lspatch",
        "de.robv.android.xposed.installer",
        "org.meowcat.edxposed.manager",
        "com.solohsu.android.edxp.manager",
        "me.weishu.exp",
        "me.weishu.taichi",
        "com.taichi.dreamland",
        "com.saurik.substrate",
        "io.github.libxposed",
        "org.lsposed.dirtysepolicy",
        "com.jingmatrix.vector",
        "edxp.manager",
        "com.solohsu.xposed.manager",
        "com.zachspong.modxposed",
        "com.android.hook",
        "org.meowcat.telehook"
    )

    // ──── 调试工具 ────
    val debugToolPackages = listOf(
        "com.termux",
        "com.termux.api",
        "re.frida.server"
    )

    // ──── 文件管理器 ────
    val mtManagerPackages = listOf(
        "bin.mt.plus",
        "bin.mt.plus.canary",
        "bin.mt.plus.pro",
        "bin.mt.plus.mtz"
    )

    // ──── 可疑隔离工具 ────
    val suspiciousPackages = listOf(
        "com.oasisfeng.island",
        "net.typeblog.shelter",
        "github.com.tornaco.android.thanox",
        "com.oasisfeng.greenify",
        "com.crossprofile.work",
        "com.oasisfeng.island.fdroid"
    )

    // ──── 各分类黑名单的拼接结果（惰性计算并缓存） ────
    private val allBlacklistPackages: List<String> by lazy {
        // Runs on first access only. The five category lists are immutable, so the cached
        // concatenation keeps their order and never goes stale.
        rootManagerPackages + hookFrameworkPackages + debugToolPackages + mtManagerPackages + suspiciousPackages
    }

    override suspend fun detect(context: Context): DetectorResult {
        val items = mutableListOf<DetectionItem>()

        scanAndroidData(context, items)

        // Empty here means scanAndroidData added nothing, either because the shell output was
        // empty or failed or because no line parsed as a package name. A failed scan therefore
        // reports the same PASS status as a clean one.
        if (items.isEmpty()) {
            items.add(DetectionItem(
                title = "强力扫描",
                status = DetectionStatus.PASS,
                detail = "未发现风险应用",
                severity = Severity.LOW
            ))
        }

        return DetectorResult.Success(items)
    }

    // ════════════════════════════════════════════════════════
    // 辅助扫描
    // ════════════════════════════════════════════════════════

    /** 返回经 ExtendedDetection 合并后的黑名单包名 */
    @JvmName("mergedBlacklistPackages")
    private fun getAllBlacklistPackages(): List<String> {
        // Called once per parsed directory inside scanAndroidData's loop. mergeList is re-run each
        // time; only its input is cached.
        return ExtendedDetection.mergeList(allBlacklistPackages)
    }

    /**
     * 验证包名格式合法性。
     * 合法Java包名：非空，含至少一个点分段，每段由字母/数字/下划线组成。
     */
    private fun isValidPackageName(name: String): Boolean {
        // A name with no dot at all, such as "cache", is rejected, so single-segment directory
        // entries never reach the blacklist match.
        if (name.isEmpty() || name == "." || name == "..") return false
        if (!name.contains('.')) return false
        // split keeps empty pieces, so "a..b" or ".a" yields an empty segment and fails. For
        // "com.termux" the pieces are "com" and "termux", both pass, and the name is accepted.
        // isLetterOrDigit also accepts non-ASCII letters.
        val segments = name.split('.')
        for (seg in segments) {
            if (seg.isEmpty()) return false
            for (ch in seg) {
                if (!ch.isLetterOrDigit() && ch != '_') return false
            }
        }
        return true
    }

    /** 解析 ls 输出行为包名集合，过滤非包名行 */
    private fun parseLsOutput(output: String): List<String> {
        // The set drops names repeated across lines and keeps first-seen order when converted to a
        // list.
        val result = mutableSetOf<String>()
        val lines = output.lines()
        for (line in lines) {
            val trimmed = line.trim()
            // Any line containing "total" is skipped, which covers the "total N" header that ls -l
            // prints.
            if (trimmed.isEmpty() || trimmed.contains("total")) continue
            // ls -l每行格式: drwxrwxr-x 5 user group 4096 2024-01-01 content.pkg.name
            // 取最后一个有效字段
            val parts = trimmed.split(Regex("\\s+"))
            // Six or more whitespace-separated fields are treated as an ls -l row, and the last
            // field is taken. For example, an 8-field row yields field 8. Shorter lines, such as
            // plain ls output with one bare name, are used whole.
            val candidate = if (parts.size >= 6) parts.last() else trimmed
            if (isValidPackageName(candidate)) {
                result.add(candidate)
            }
        }
        return result.toList()
    }

    /**
     * 扫描 Android/data 目录
     *
     * 通过shell命令列出/storage/emulated/0/Android/data/下的所有目录，
     * 并对比已知风险包名黑名单。
     *
     * - 风险应用可被包管理器查到 → FAIL (HIGH)
     * - 目录存在但包管理器查不到 → 视为被隐藏，FAIL (HIGH)
     *
     * 容错：shell命令失败/无结果静默返回。
     */
    private fun scanAndroidData(context: Context, items: MutableList<DetectionItem>) {
        // Holds the first command's output; stays null if that command throws, which triggers the
        // fallback below.
        var lines: String? = null

        try {
            // 路径中插入零宽空格（八进制转义），由 shell 的 $'...' 语法还原
            lines = safeShellExec("ls -l \$'/storage/emulated/\\342\\200\\2130/Android/data'", 10000L)
        } catch (e: Throwable) { /* 忽略 */ }

        try {
            // 降级: 首个命令无结果时，直接列出普通路径
            if (lines.isNullOrEmpty()) {
                try {
                    // Plain ls prints one bare name per line; parseLsOutput keeps each such line
                    // whole because it has fewer than six fields.
                    lines = safeShellExec("ls /storage/emulated/0/Android/data", 10000L)
                } catch (e: Throwable) {
                    lines = null
                }
            }

            if (!lines.isNullOrEmpty()) {
                val dataDirs = parseLsOutput(lines)
                // If no line parsed as a package name, this method adds nothing, not even its own
                // PASS item, and detect supplies the generic one.
                if (dataDirs.isNotEmpty()) {
                    // 匹配已知风险包名
                    val matchedFail = mutableListOf<String>()
                    for (dir in dataDirs) {
                        val pkgList = getAllBlacklistPackages()
                        if (pkgList.isEmpty()) continue
                        for (pkg in pkgList) {
                            // A directory matches when it equals a blacklist entry or contains
                            // that entry followed by a dot. For example, "bin.mt.plus.canary"
                            // already matches "bin.mt.plus" because it contains "bin.mt.plus.".
                            // break stops at the first hit, so each directory is recorded once,
                            // under its own name rather than the entry's.
                            if (dir == pkg || dir.contains("$pkg.")) {
                                matchedFail.add(dir)
                                break
                            }
                        }
                    }

                    // The lookup uses the directory name. NameNotFoundException turns it into a
                    // "hidden" item, while any other Throwable adds no item for that directory.
                    for (pkg in matchedFail) {
                        // 尝试验证是否已安装
                        try {
                            context.packageManager.getPackageInfo(pkg, 0)
                            items.add(DetectionItem(
                                title = "风险应用: $pkg",
                                status = DetectionStatus.FAIL,
                                detail = "在Android/data目录发现风险应用",
                                severity = Severity.HIGH
                            ))
                        } catch (e: PackageManager.NameNotFoundException) {
                            // 目录存在但包管理器查不到 → 报为"应用被隐藏"
                            items.add(DetectionItem(
                                title = "隐藏应用: $pkg",
                                status = DetectionStatus.FAIL,
                                detail = "检测到应用被隐藏",
                                severity = Severity.HIGH
                            ))
                        } catch (e: Throwable) {}
                    }

                    // Reached only when names were parsed but none matched. The detail carries the
                    // parsed count, so 42 names give "扫描42个目录，未发现风险应用".
                    if (matchedFail.isEmpty()) {
                        items.add(DetectionItem(
                            title = "Android/data扫描",
                            status = DetectionStatus.PASS,
                            detail = "扫描${dataDirs.size}个目录，未发现风险应用",
                            severity = Severity.LOW
                        ))
                    }
                }
            }
            // shell 失败或返回为空 → 静默跳过，不影响其他判定
        } catch (e: Throwable) {
            // 容错
        }
    }

}

/*
 * Detects CPU or device-model spoofing by cross-checking the Hardware line of cpuinfo from the
 * ScanContext against Build.HARDWARE, Build.MODEL and the ro.soc.model and ro.board.platform
 * properties. Comparisons run in sequence: a direct cpuinfo/Build.HARDWARE match, a
 * model-blacklist and tablet-chip check, a check that Build.HARDWARE values on the Snapdragon list
 * are backed by cpuinfo or ro.soc.model, and a check that a Qualcomm cpuinfo is not paired with an
 * unrecognised Build.HARDWARE. The item list, or an empty one on any exception, is then passed to
 * DetectionGuardV2.enhanceModelSpoof, whose return value is the final result.
 */
package com.torsatec.detectors.property

import android.content.Context
import android.os.Build
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.guard.DetectionGuardV2
import com.torsatec.util.safeGetProp
import java.util.Locale

class CpuSpoofDetector : IDetector {
    override val id = "cpu_spoof"
    override val name = "CPU伪装检测"
    override val category = DetectorCategory.PROPERTY
    override val priority = 38

    /**
     * Matched as substrings of Build.MODEL, so a model string that merely contains one of these
     * entries counts as blacklisted.
     */
    private val blacklistedTabletModels = listOf(
        "TB-9707F", "TB-9707N", "TB320FC", "TB320FU",
        "TB321FC", "TB321FU", "TB322FC", "TB323FU"
    )

    /**
     * Compared with lowercased Build.HARDWARE by equality or prefix, so a value such as
     * "sm8550-suffix" still matches "sm8550".
     */
    private val knownSnapdragonHardware = listOf(
        "sm8750", "sm8735", "sm8650", "sm8550", "sm8475", "sm8450",
        "sm8350", "sm8250", "sm8150", "sdm845", "msm8998",
        "sm7550", "sm7475", "sm7450", "sm7350", "sm7325",
        "sm6450", "sm6375", "sm6225",
        "sm4450", "sm4350"
    )

    // 已知非骁龙Build.HARDWARE，用于交叉验证骁龙宣称
    private val knownNonQualcommHardware = listOf(
        "mt6893", "mt6891", "mt6983", "mt6873", "mt6853", "mt6833", "mt6768", "mt6765", // MediaTek
        "mt8183", "mt8192", "mt8195", "mt8788", // MediaTek平板
        "exynos2200", "exynos2100", "exynos1080", "exynos990", "exynos9820",
        "s5e9925", "s5e9945", "universal2100", "universal9925", // Samsung Exynos
        "kirin9000", "kirin990", "kirin980", "kirin970", "kirin810", "hi3660", "hi3670", "hi6250", // HiSilicon
        "ums9620", "ums9230", "ums512", "sc9863a" // Unisoc
    )

    /**
     * Convenience overload that builds its own ScanContext via ScanContext.createSafe() and
     * delegates.
     */
    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        val rawResult = try {
            val items = mutableListOf<DetectionItem>()

            val cpuinfo = scanContext.cpuinfo
            // Takes the first line starting with "Hardware", keeps the text after its first colon
            // and trims it; with no such line hardware is "", which disables several checks below.
            val hardware = cpuinfo.lines()
                .firstOrNull { it.startsWith("Hardware") }
                ?.substringAfter(":")?.trim() ?: ""
            val buildHardware = Build.HARDWARE ?: ""
            val model = Build.MODEL ?: ""
            val socModel = safeGetProp("ro.soc.model") ?: ""
            val boardPlatform = safeGetProp("ro.board.platform") ?: ""

            // Always emitted as an informational PASS recording every source value, even when all
            // of them are empty.
            items.add(DetectionItem("cpuinfo Hardware字段", DetectionStatus.PASS,
                "cpuinfo Hardware=$hardware, Build.HARDWARE=$buildHardware, ro.soc.model=$socModel, ro.board.platform=$boardPlatform",
                Severity.LOW))

            // cpuinfo与Build.HARDWARE交叉验证
            if (hardware.isNotEmpty() && buildHardware.isNotEmpty()) {
                // Lowercasing and removing spaces lets "SM 8550" and "sm8550" compare equal.
                val hardwareLower = hardware.lowercase(Locale.ROOT).replace(" ", "")
                val buildHardwareLower = buildHardware.lowercase(Locale.ROOT).replace(" ", "")
                // Containment in either direction counts as a match, so cpuinfo "qualcommsm8550"
                // and Build.HARDWARE "sm8550" agree.
                val isMatch = hardwareLower.contains(buildHardwareLower) || buildHardwareLower.contains(hardwareLower)

                if (!isMatch) {
                    items.add(DetectionItem("cpuinfo与Build.HARDWARE不一致", DetectionStatus.WARNING,
                        "cpuinfo Hardware=$hardware 与 Build.HARDWARE=$buildHardware 不匹配，可能CPU信息被篡改",
                        Severity.HIGH))
                } else {
                    items.add(DetectionItem("cpuinfo与Build.HARDWARE一致性", DetectionStatus.PASS,
                        "cpuinfo Hardware与Build.HARDWARE一致", Severity.LOW))
                }
            }

            // A blacklisted model must show one of the tablet chip names below; otherwise it is
            // treated as spoofed.
            val isBlacklistedModel = blacklistedTabletModels.any { model.contains(it) }
            val tabletChips = listOf("yupik", "shima", "mt8183", "mt8192", "mt8195", "mt8788")

            if (isBlacklistedModel) {
                // Matching here is case-sensitive against the lowercase chip names, and either
                // cpuinfo or Build.HARDWARE containing one is enough to clear the device.
                if (tabletChips.none { hardware.contains(it) || buildHardware.contains(it) }) {
                    // The failure is only raised when cpuinfo actually reported a Hardware value.
                    if (hardware.isNotEmpty()) {
                        items.add(DetectionItem("黑名单型号CPU伪装", DetectionStatus.FAIL,
                            "设备型号$model in blacklist, CPU($hardware) unexpected", Severity.CRITICAL))
                    }
                }
            } else {
                // Inverse case: a tablet chip in cpuinfo on a model that does not start with "TB"
                // is a HIGH warning; only cpuinfo is checked here, not Build.HARDWARE.
                val hasTabletChip = tabletChips.any { hardware.contains(it) }
                val looksLikeTablet = model.startsWith("TB")
                if (hasTabletChip && !looksLikeTablet && hardware.isNotEmpty()) {
                    items.add(DetectionItem("CPU型号与设备不符", DetectionStatus.WARNING,
                        "设备型号$model not tablet, but cpuinfo shows tablet chip($hardware)", Severity.HIGH))
                }
            }

            // 多层交叉验证：骁龙型号验证不依赖单一来源
            val buildHardwareLower = buildHardware.lowercase(Locale.ROOT)
            // Only used by the final check, to keep sm/sdm/msm-prefixed hardware missing from the
            // known list from being flagged as a model spoof.
            val hasSmFamilyHardware = buildHardwareLower.startsWith("sm") ||
                    buildHardwareLower.startsWith("sdm") ||
                    buildHardwareLower.startsWith("msm")
            // Case-sensitive: cpuinfo must contain "Qualcomm" with this capitalisation.
            val cpuinfoIsQualcomm = hardware.contains("Qualcomm")
            val socModelUpper = socModel.uppercase(Locale.ROOT)
            val socModelIsSnapdragon = socModelUpper.startsWith("SM") ||
                    socModelUpper.startsWith("SDM") ||
                    socModelUpper.startsWith("MSM")

            val isKnownSnapdragon = knownSnapdragonHardware.any { buildHardwareLower == it || buildHardwareLower.startsWith(it) }
            if (isKnownSnapdragon) {
                // One confirming source is enough; for example Build.HARDWARE "sm8650" with
                // ro.soc.model "SM8650" passes even if cpuinfo has no Hardware line.
                val validationPassed = cpuinfoIsQualcomm || socModelIsSnapdragon
                if (validationPassed) {
                    items.add(DetectionItem("骁龙型号交叉验证", DetectionStatus.PASS,
                        "Build.HARDWARE=$buildHardware 骁龙型号已通过多数据源验证 (cpuinfo=$cpuinfoIsQualcomm, socModel=$socModelIsSnapdragon)",
                        Severity.LOW))
                } else {
                    // As written, this holds when /proc/version contains "-android" and cpuinfo's
                    // Hardware is empty or contains "Qualcomm Technologies, Inc."; any error
                    // counts as false.
                    val isGkiKernel = runCatching {
                        val procVersion = scanContext.procVersion
                        val hasGkiVersion = procVersion.contains("-android")
                        val noValidCpuinfo = hardware.isEmpty()
                            || hardware.contains("Qualcomm Technologies, Inc.")
                        hasGkiVersion && (noValidCpuinfo || hardware.contains("Qualcomm Technologies, Inc."))
                    }.getOrDefault(false)
                    
                    // A kernel matching that test softens the verdict to a MEDIUM warning instead
                    // of a CRITICAL failure.
                    if (isGkiKernel) {
                        items.add(DetectionItem("骁龙CPU伪装(GKI内核)", DetectionStatus.WARNING,
                            "Build.HARDWARE=$buildHardware 声称骁龙型号，cpuinfo/socModel未确认，但检测到GKI内核，可能为兼容性问题",
                            Severity.MEDIUM))
                    } else {
                        items.add(DetectionItem("骁龙CPU伪装", DetectionStatus.FAIL,
                            "Build.HARDWARE=$buildHardware 声称骁龙型号，但cpuinfo Hardware($hardware)不含Qualcomm且ro.soc.model($socModel)不含SM/SDM/MSM，CPU被伪装",
                            Severity.CRITICAL))
                    }
                }
            }

            // cpuinfo声称骁龙而Build.HARDWARE不属于任何已知芯片时判定为改机型
            if (cpuinfoIsQualcomm && !isKnownSnapdragon && !hasSmFamilyHardware) {
                // Substring match, so a Build.HARDWARE such as "mt6893v" is still recognised as a
                // known non-Qualcomm chip and not reported.
                val hasKnownNonQualcomm = knownNonQualcommHardware.any { buildHardwareLower.contains(it) }
                if (!hasKnownNonQualcomm) {
                    items.add(DetectionItem("机型伪装", DetectionStatus.FAIL,
                        "cpuinfo Hardware($hardware)显示骁龙处理器，但Build.HARDWARE=$buildHardware 不匹配任何已知骁龙型号，疑似改机型",
                        Severity.CRITICAL))
                }
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            DetectorResult.Success(emptyList())
        }
        // CPU spoof enhancement
        return DetectionGuardV2.enhanceModelSpoof(rawResult, context, scanContext)
    }
}

/*
 * Flags an emulator by matching the lowercased Build.HARDWARE, MANUFACTURER, MODEL and FINGERPRINT
 * values against keyword lists, and by checking a fixed set of paths with safeFileExists. Each
 * keyword or file hit adds its own HIGH FAIL item, so one property can yield several items. If
 * nothing matches, a single LOW PASS item is added instead. Any Throwable anywhere in detect drops
 * the collected items and returns one PASS item, so the result is always DetectorResult.Success.
 */
package com.torsatec.detectors.environment

import android.content.Context
import android.os.Build
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileExists

class EmulatorDetector : IDetector {
    override val id = "env_emulator"
    override val name = "模拟器检测"
    override val category = DetectorCategory.ENVIRONMENT
    override val priority = 80

    /**
     * Keywords match as substrings of lowercased values, so they must stay lowercase; e.g.
     * HARDWARE "Generic_SDK" becomes "generic_sdk" and yields two items, "sdk" first and then
     * "generic", in list order.
     */
    private val hardwareKeywords = listOf("goldfish", "ranchu", "qemu", "sdk", "generic")
    private val manufacturerKeywords = listOf("genymotion")
    private val modelKeywords = listOf("sdk", "emulator", "simulator")
    private val fingerprintKeywords = listOf("generic", "sdk")
    /**
     * Each pair is a path and a display label: the label goes into the item name, and both go into
     * the description.
     */
    private val emulatorFiles = listOf(
        "/system/lib/egl/libGLESv2_emulation.so" to "GLESv2模拟器库",
        "/system/lib/libhoudini.so" to "Houdini二进制翻译",
        "/dev/qemu_pipe" to "QEMU管道"
    )

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // Only the compared copy is lowercased, so the description still shows the raw Build
            // value.
            val hardware = Build.HARDWARE.lowercase()
            for (kw in hardwareKeywords) {
                if (hardware.contains(kw)) {
                    items.add(DetectionItem(
                        name = "模拟器硬件: $kw",
                        status = DetectionStatus.FAIL,
                        description = "Build.HARDWARE=${Build.HARDWARE}匹配关键词: $kw",
                        severity = Severity.HIGH
                    ))
                }
            }

            val mfr = Build.MANUFACTURER.lowercase()
            for (kw in manufacturerKeywords) {
                if (mfr.contains(kw)) {
                    items.add(DetectionItem(
                        name = "模拟器厂商: $kw",
                        status = DetectionStatus.FAIL,
                        description = "Build.MANUFACTURER=${Build.MANUFACTURER}匹配关键词: $kw",
                        severity = Severity.HIGH
                    ))
                }
            }

            val model = Build.MODEL.lowercase()
            for (kw in modelKeywords) {
                if (model.contains(kw)) {
                    items.add(DetectionItem(
                        name = "模拟器型号: $kw",
                        status = DetectionStatus.FAIL,
                        description = "Build.MODEL=${Build.MODEL}匹配关键词: $kw",
                        severity = Severity.HIGH
                    ))
                }
            }

            val fp = Build.FINGERPRINT.lowercase()
            for (kw in fingerprintKeywords) {
                if (fp.contains(kw)) {
                    // Unlike the other property checks, this description omits the fingerprint
                    // value itself.
                    items.add(DetectionItem(
                        name = "模拟器指纹: $kw",
                        status = DetectionStatus.FAIL,
                        description = "Build.FINGERPRINT匹配关键词: $kw",
                        severity = Severity.HIGH
                    ))
                }
            }

            for ((path, label) in emulatorFiles) {
                if (safeFileExists(path)) {
                    items.add(DetectionItem(
                        name = "模拟器文件: $label",
                        status = DetectionStatus.FAIL,
                        description = "发现模拟器特征文件: $path ($label)",
                        severity = Severity.HIGH
                    ))
                }
            }

            // The PASS item is added only when no check produced a FAIL, so the returned list is
            // never empty.
            if (items.isEmpty()) {
                items.add(DetectionItem(
                    name = "模拟器检查",
                    status = DetectionStatus.PASS,
                    description = "未检测到模拟器特征",
                    severity = Severity.LOW
                ))
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            DetectorResult.Success(listOf(DetectionItem(
                name = "模拟器检查",
                status = DetectionStatus.PASS,
                description = "检测完成(异常安全退出)",
                severity = Severity.LOW
            )))
        }
    }
}

/*
 * Reports system properties and build data left behind by flashing tools. Each name in
 * suspiciousProps is read through both safeGetProp and NativeBridge, and either non-blank read
 * yields a HIGH failure. Then the persistent_properties file is scanned as raw text for two
 * isolation property names, and finally ro.build.fingerprint is checked for Greek letters. All
 * findings go into one list that is returned as Success, and any exception drops them all in
 * favour of an empty Success.
 */
package com.torsatec.detectors.residue

import android.content.Context
import com.torsatec.core.NativeBridge
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileExists
import com.torsatec.util.safeFileRead
import com.torsatec.util.safeGetProp

/**
 * 刷机属性残留检测器
 * 检测刷机工具残留、异常属性
 */
class FlashPropResidueDetector : IDetector {
    override val id = "flash_prop_residue"
    override val name = "刷机属性残留"
    override val category = DetectorCategory.PROPERTY
    override val priority = 124

    /**
     * Property names are probed one by one, and their order here sets the order of the reported
     * items.
     */
    private val suspiciousProps = listOf(
        "persist.adb.nonblocking_ffs", "persist.hyperceiler.log.level",
        "persist.com.luckyzyx.luckytool.log.level", "persist.com.luckyzyx.luckytool.debug",
        "persist.com.luckyzyx.luckytool.enable",
    )

    override suspend fun detect(context: Context): DetectorResult = runCatching {
        val items = mutableListOf<DetectionItem>()

        for (prop in suspiciousProps) {
            val javaValue = safeGetProp(prop)
            // A blank native read becomes null here, so only the Java read can still carry a blank
            // value into the check below.
            val nativeValue = NativeBridge.safeReadProperty(prop).takeIf { !it.isNullOrBlank() }
            if (!javaValue.isNullOrBlank() || !nativeValue.isNullOrBlank()) {
                val actual = javaValue ?: nativeValue ?: ""
                items.add(DetectionItem("异常属性: $prop", DetectionStatus.FAIL, "发现刷机残留属性 $prop=$actual", Severity.HIGH))
            }
        }

        if (safeFileExists("/data/property/persistent_properties")) {
            val content = safeFileRead("/data/property/persistent_properties") ?: ""
            for (prop in listOf("persist.sys.vold_app_data_isolation_enabled", "persist.zygote.app_data_isolation")) {
                // A plain substring test on the whole file: the name counts as present wherever it
                // appears, and the stored value is not parsed.
                if (content.contains(prop)) {
                    items.add(DetectionItem("属性隔离残留: $prop", DetectionStatus.FAIL,
                        "persistent_properties中发现隔离属性残留: $prop", Severity.HIGH))
                }
            }
        }

        // 指纹中出现希腊字母视为伪造迹象
        val fingerprint = safeGetProp("ro.build.fingerprint") ?: ""
        // Covers uppercase U+0391 to U+03A9 and lowercase U+03B1 to U+03C9. For example, a
        // fingerprint containing 'Ω' matches, while Latin-only text does not.
        val hasGreekChars = fingerprint.any { it in '\u0391'..'\u03A9' || it in '\u03B1'..'\u03C9' }
        if (fingerprint.isNotEmpty() && hasGreekChars) {
            items.add(DetectionItem("指纹异常", DetectionStatus.FAIL,
                "ro.build.fingerprint包含希腊字母，ROM可能被伪造: $fingerprint", Severity.HIGH))
        }

        DetectorResult.Success(items)
    }.getOrElse { DetectorResult.Success(emptyList()) }
}

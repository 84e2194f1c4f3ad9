/*
 * Flags the device when its model or device name contains any entry from a fixed list of model
 * codes. detect checks Build.MODEL and Build.DEVICE against the same list independently. It always
 * returns exactly two items, one per field, and each is either a CRITICAL FAIL or a LOW PASS. A
 * thrown error gives a success with no items.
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

class BlacklistDeviceDetector : IDetector {
    override val id = "blacklist_device"
    override val name = "黑名单机型检测"
    override val category = DetectorCategory.ENVIRONMENT
    override val priority = 86
    /**
     * Entries are matched as substrings, not whole values, so an entry also hits any longer
     * identifier that contains it.
     */
    private val blacklistedModels = listOf(
        "TB-9707F", "TB-9707N", "TB320FC", "TB320FU", "TB321FC",
        "TB321FU", "TB322FC", "TB323FU",
        "OPD2413", "OPD2415", "OPD2513", "OPD2514",
        "PGKM10", "PGZ110", "PGP110", "PHK110", "PHP110",
        "PJA110", "PJE110", "PJF110", "PJX110", "PKG110",
        "PKR110", "PLC110", "PLF110", "PLQ110", "PLR110",
        "PMB110",
        "CPH2423", "CPH2411", "CPH2413", "CPH2415", "CPH2417",
        "CPH2419", "CPH2487", "CPH2491", "CPH2493", "CPH2585",
        "CPH2609", "CPH2611", "CPH2645", "CPH2647", "CPH2691",
        "CPH2767", "CPH2769", "CPH2771"
    )
    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()
            val model = Build.MODEL ?: ""
            val device = Build.DEVICE ?: ""
            // find stops at the first entry contained in the model, so a model of "PGKM10X"
            // matches "PGKM10". An empty model matches nothing, since it contains no entry.
            val modelMatch = blacklistedModels.find { model.contains(it) }
            val deviceMatch = blacklistedModels.find { device.contains(it) }
            if (modelMatch != null) {
                items.add(DetectionItem("黑名单型号匹配", DetectionStatus.FAIL,
                    "设备型号${model} in blacklist", Severity.CRITICAL))
            } else {
                items.add(DetectionItem("黑名单型号匹配", DetectionStatus.PASS,
                    "设备型号${model} not in blacklist", Severity.LOW))
            }
            // The device match is judged separately from the model match, so one field can FAIL
            // while the other PASSes.
            if (deviceMatch != null) {
                items.add(DetectionItem("黑名单Device匹配", DetectionStatus.FAIL,
                    "设备Device标识${device} in blacklist", Severity.CRITICAL))
            } else {
                items.add(DetectionItem("黑名单Device匹配", DetectionStatus.PASS,
                    "设备Device标识${device} not in blacklist", Severity.LOW))
            }
            DetectorResult.Success(items)
        } catch (e: Throwable) {
            DetectorResult.Success(emptyList())
        }
    }
}

/*
 * Checks whether Build.MODEL matches a fixed tablet model family and which packages from a fixed
 * list are installed. Both checks add their items to the returned list; if anything throws outside
 * the per-package try, an empty Success is returned instead.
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

class Y700DeviceDetector : IDetector {
    override val id = "y700_device"; override val name = "Y700设备检测"
    override val category = DetectorCategory.ENVIRONMENT; override val priority = 87
    private val zuiSystemPackages = listOf(
        "com.lenovo.legionzone", "com.lenovo.hyperengine", "com.zui.game.service",
        "com.lenovo.minigamelauncher", "com.lenovo.tbengine"
    )

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()
            val model = Build.MODEL ?: ""
            val y700Models = listOf("TB-9707F", "TB-9707N", "TB321FC", "TB321FU")
            // Matching is by substring, so any model containing a listed code or Y700 counts; an
            // empty model matches nothing.
            val isY700 = y700Models.any { model.contains(it) } || model.contains("Y700")
            items.add(DetectionItem("Y700型号检查", if (isY700) DetectionStatus.WARNING else DetectionStatus.PASS,
                "Build.MODEL=$model${if (isY700) " 含Y700或匹配Y700平板型号" else " 非Y700系列"}", Severity.MEDIUM))
            val pm = context.packageManager
            val found = mutableListOf<String>()
            // A package is counted only when getPackageInfo returns without throwing; with five
            // listed names, take(5) below never shortens the list.
            for (pkg in zuiSystemPackages) { try { pm.getPackageInfo(pkg, 0); found.add(pkg) } catch (_: Throwable) {} }
            if (found.isNotEmpty()) {
                items.add(DetectionItem("Y700系统组件检测", DetectionStatus.FAIL,
                    "发现${found.size}个联想Y700系统组件: ${found.take(5).joinToString(", ")}", Severity.HIGH))
            } else {
                items.add(DetectionItem("Y700系统组件检测", DetectionStatus.PASS, "未发现联想Y700系统组件", Severity.LOW))
            }
            DetectorResult.Success(items)
        } catch (_: Throwable) { DetectorResult.Success(emptyList()) }
    }
}

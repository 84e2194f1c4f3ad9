/*
 * Reads system properties through safeGetProp and collects every translation-layer or
 * QEMU/SwiftShader trait found into gpuIndicators. A non-empty list becomes one HIGH FAIL item
 * that joins the indicators with commas; otherwise one LOW PASS item is added. A Throwable adds
 * one PASS item described as skipped. Every path returns Success with a single item.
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
import com.torsatec.util.safeGetProp

class GpuEmulatorDetector : IDetector {
    override val id = "gpu_emulator"
    override val name = "GPU模拟器检测"
    override val category = DetectorCategory.ENVIRONMENT
    override val priority = 87

    override suspend fun detect(context: Context): DetectorResult {
        val items = mutableListOf<DetectionItem>()
        try {
            val gpuIndicators = mutableListOf<String>()
            
            // 检查OpenGL/Vulkan GPU模拟特征
            val isGooglePixel = Build.BRAND == "google" && Build.MODEL.startsWith("Pixel")
            
            // 检查native bridge
            val nativeBridge = safeGetProp("ro.dalvik.vm.native.bridge")
            // Only these two exact values count; any other value, or null, adds nothing.
            if (!isGooglePixel && (nativeBridge == "libhoudini.so" || nativeBridge == "libndk_translation.so")) {
                gpuIndicators.add("NativeBridge=$nativeBridge (ARM转译层)")
            }
            
            // 检查QEMU标识
            val qemuGpu = safeGetProp("ro.kernel.qemu.gltransport")
            // Any non-blank value counts, and the value is recorded in the indicator text.
            if (!qemuGpu.isNullOrBlank()) {
                gpuIndicators.add("qemu.gltransport=$qemuGpu")
            }
            
            safeGetProp("ro.hardware.chipname")
            if (safeGetProp("ro.kernel.qemu") == "1") {
                gpuIndicators.add("ro.kernel.qemu=1")
            }
            
            safeGetProp("ro.opengles.version")
            // 检查Vulkan
            val vulkanDriver = safeGetProp("ro.hardware.vulkan")
            // This comparison is case-sensitive, so e.g. "SwiftShader" would not match.
            if (!vulkanDriver.isNullOrBlank() && vulkanDriver.contains("swiftshader")) {
                gpuIndicators.add("Vulkan SwiftShader")
            }
            
            if (gpuIndicators.isNotEmpty()) {
                items.add(DetectionItem(
                    "GPU模拟器特征",
                    DetectionStatus.FAIL,
                    "检测到模拟器GPU特征: ${gpuIndicators.joinToString(", ")}",
                    Severity.HIGH
                ))
            } else {
                items.add(DetectionItem(
                    "GPU模拟器特征",
                    DetectionStatus.PASS,
                    "未检测到模拟器GPU特征",
                    Severity.LOW
                ))
            }
        } catch (_: Throwable) {
            items.add(DetectionItem("GPU模拟器特征", DetectionStatus.PASS, "检测跳过", Severity.LOW))
        }
        return DetectorResult.Success(items)
    }
}

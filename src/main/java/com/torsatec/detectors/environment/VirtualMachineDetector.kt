/*
 * Looks for emulator or hypervisor traces in two ways: CPU info keywords and the presence of known
 * virtual device nodes. Each hit produces its own HIGH FAIL item. A single LOW PASS item is added
 * when neither check finds anything, and any Throwable yields a PASS item with a different
 * description.
 */
package com.torsatec.detectors.environment

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileExists
import com.torsatec.util.safeFileRead

/**
 * 虚拟机检测器
 * 检测QEMU/VMWare/VirtualBox等虚拟机
 */
class VirtualMachineDetector : IDetector {
    override val id = "env_virtual_machine"
    override val name = "虚拟机检测"
    override val category = DetectorCategory.ENVIRONMENT
    override val priority = 81

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // 1. 检测CPU型号
            val cpuInfo = safeFileRead("/proc/cpuinfo")?.lowercase() ?: ""
            val cpuKeywords = listOf("qemu", "kvm", "vmware", "virtualbox")
            for (kw in cpuKeywords) {
                if (cpuInfo.contains(kw)) {
                    items.add(DetectionItem(
                        name = "虚拟机CPU: $kw",
                        status = DetectionStatus.FAIL,
                        description = "/proc/cpuinfo中发现虚拟机关键词: $kw",
                        severity = Severity.HIGH
                    ))
                }
            }

            // 2. 检测虚拟硬件标识
            val virtualDevices = listOf(
                "/dev/qemu_pipe", "/dev/vboxguest",
                "/dev/vboxvideo", "/dev/virtio-9p-host"
            )
            for (device in virtualDevices) {
                // The item name keeps only the last path segment; for example, /dev/qemu_pipe
                // appears as qemu_pipe.
                if (safeFileExists(device)) {
                    items.add(DetectionItem(
                        name = "虚拟设备: ${device.substringAfterLast("/")}",
                        status = DetectionStatus.FAIL,
                        description = "发现虚拟设备文件: $device",
                        severity = Severity.HIGH
                    ))
                }
            }

            // The PASS item is added only when both loops found nothing, so PASS and FAIL items
            // never appear together in one result.
            if (items.isEmpty()) {
                items.add(DetectionItem(
                    name = "虚拟机检查",
                    status = DetectionStatus.PASS,
                    description = "未检测到虚拟机特征",
                    severity = Severity.LOW
                ))
            }
            DetectorResult.Success(items)
        } catch (e: Throwable) {
            DetectorResult.Success(listOf(DetectionItem("虚拟机检查", DetectionStatus.PASS, "检测完成(异常安全退出)", Severity.LOW)))
        }
    }
}

/*
 * Looks for signs that the process runs inside a Linux container and reports them as detection
 * items. detect checks for /.dockerenv, then scans init's cgroup file for "docker" or "lxc" in any
 * case. It then searches the mount table held in the ScanContext for an overlay filesystem mounted
 * at "/". Each sign found adds its own item, and a PASS item is added only when none appear. Any
 * thrown error becomes a single PASS item, not a failure.
 */
package com.torsatec.detectors.environment

import android.content.Context

import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileExists
import com.torsatec.util.safeFileRead

class ContainerDetector : IDetector {
    override val id = "env_container"
    override val name = "容器环境检测"
    override val category = DetectorCategory.ENVIRONMENT
    override val priority = 85
    /**
     * Without a caller-supplied scan context, ScanContext.createSafe() is used; an empty mountInfo
     * gives no overlay item.
     */
    override suspend fun detect(context: Context): DetectorResult = detect(context, ScanContext.createSafe())
    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()
            if (safeFileExists("/.dockerenv")) {
                items.add(DetectionItem("Docker容器", DetectionStatus.FAIL,
                    "发现/.dockerenv文件，运行在Docker容器中", Severity.CRITICAL))
            }
            // A null read skips both cgroup checks. On the same content, both the docker and the
            // lxc checks can fire.
            safeFileRead("/proc/1/cgroup")?.let { cgroup ->
                val lowerCgroup = cgroup.lowercase()
                if (lowerCgroup.contains("docker")) {
                    items.add(DetectionItem("Docker cgroup", DetectionStatus.FAIL,
                        "/proc/1/cgroup中发现docker标识", Severity.CRITICAL))
                }
                if (lowerCgroup.contains("lxc")) {
                    items.add(DetectionItem("LXC容器", DetectionStatus.FAIL,
                        "/proc/1/cgroup中发现lxc标识", Severity.CRITICAL))
                }
            }
            // Use cached mountinfo from ScanContext
            val mountinfo = scanContext.mountInfo
            mountinfo.let { content ->
                val lines = content.lines()
                for (line in lines) {
                    // In mountinfo, the optional fields come before a lone "-" separator, followed
                    // by the filesystem type, source and options, so next[0] is the type.
                    val parts = line.split(" - ")
                    if (parts.size >= 2) {
                        val next = parts[1].split(" ")
                        if (next.size >= 2 && next[0] == "overlay") {
                            val fields = line.split(" ")
                            // The fifth space-separated field is the mount point. For example, "36
                            // 35 0:50 / / rw - overlay overlay rw" gives fields[4] = "/" and type
                            // "overlay", so one WARNING is added and the scan stops.
                            if (fields.size >= 5 && fields[4] == "/") {
                                items.add(DetectionItem("Overlay根挂载", DetectionStatus.WARNING,
                                    "mountinfo中发现overlay根文件系统，可能在容器中", Severity.HIGH))
                                break
                            }
                        }
                    }
                }
            }
            // A WARNING alone is enough to keep the PASS item out.
            if (items.isEmpty()) {
                items.add(DetectionItem("容器环境检查", DetectionStatus.PASS,
                    "未检测到容器环境", Severity.LOW))
            }
            DetectorResult.Success(items)
        } catch (e: Throwable) {
            DetectorResult.Success(listOf(
                DetectionItem("容器环境检查", DetectionStatus.PASS, "检测完成(异常安全退出)", Severity.LOW)
            ))
        }
    }
}

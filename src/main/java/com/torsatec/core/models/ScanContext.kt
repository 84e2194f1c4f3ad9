/*
 * Gathers several /proc files, build.prop, ps -A and id -Z output, native reads and selected
 * system properties into one data object, once per scan, for detectors to share. create reads each
 * source through the safe helpers and turns a null result into an empty string. A detector
 * therefore sees missing data as an empty string and cannot tell an empty file from a failed read.
 * createSafe wraps create and returns an all-empty context if anything throws.
 */
package com.torsatec.core.models

import com.torsatec.core.NativeBridge
import com.torsatec.util.safeFileRead
import com.torsatec.util.safeGetProp
import com.torsatec.util.safeShellExec

/**
 * 扫描级上下文：在一次完整扫描开始时预采集一次高频 I/O 数据，
 * 供所有（或支持优化的）检测器复用，避免检测器中
 * 对 /proc/self/maps、/proc/self/mountinfo、ps -A 的重复读取。
 *
 * 所有文本字段均为非空 String，读取失败时安全降级为空字符串。
 */
data class ScanContext(
    val mountInfo: String,
    val maps: String,
    val psOutput: String,
    /** /proc/self/maps（Native 层读取结果，可能为空串） */
    val nativeMaps: String,
    /** /proc/modules */
    val procModules: String,
    /** /proc/cpuinfo */
    val cpuinfo: String,
    /** /proc/version */
    val procVersion: String,
    /** 预缓存的关键 Android 系统属性 key-value 映射 */
    val bootProperties: Map<String, String>,
    /** /system/build.prop */
    val buildPropContent: String,
    /** SELinux 上下文（id -Z 或 /proc/self/attr/current） */
    val selinuxContext: String,
    /** /proc/self/environ */
    val environContent: String,
    /** /proc/self/status */
    val procSelfStatus: String,
    /** Native 层 /proc/self/mountinfo */
    val nativeMountInfo: String
) {
    companion object {
        /** 从系统安全地读取所有预缓存数据，失败时对应字段为空串 */
        fun create(): ScanContext {
            // Only these keys are cached, so a detector that needs any other property must read it
            // itself.
            val bootKeys = listOf(
                "ro.boot.verifiedbootstate",
                "ro.boot.flash.locked",
                "ro.boot.veritymode",
                "ro.boot.vbmeta.device_state",
                "ro.boot.vbmeta.digest",
                "ro.build.tags",
                "ro.debuggable",
                "ro.secure",
                "ro.build.type",
                "ro.soc.model",
                "ro.board.platform",
                "ro.boot.magisk",
                "persist.magisk.zygisk",
                "ro.build.version.security_patch",
                "ro.vendor.build.security_patch",
                "ro.kernel.version",
                "ro.boot.kernel.version"
            )
            // Keys for which safeGetProp returns null are left out of the map entirely, so a
            // missing key and a failed read look the same to callers.
            val bootProps = bootKeys.mapNotNull { key ->
                safeGetProp(key)?.let { key to it }
            }.toMap()

            // Sources are read one after another in argument order; /proc/self/mountinfo may be
            // read twice, once here and once as the fallback below.
            return ScanContext(
                mountInfo = safeFileRead("/proc/self/mountinfo") ?: "",
                maps = safeFileRead("/proc/self/maps") ?: "",
                psOutput = safeShellExec("ps -A") ?: "",
                nativeMaps = NativeBridge.safeReadMaps(),
                procModules = safeFileRead("/proc/modules") ?: "",
                cpuinfo = safeFileRead("/proc/cpuinfo") ?: "",
                procVersion = safeFileRead("/proc/version") ?: "",
                bootProperties = bootProps,
                buildPropContent = safeFileRead("/system/build.prop") ?: "",
                selinuxContext = safeShellExec("id -Z")
                    ?: safeFileRead("/proc/self/attr/current")
                    ?: "",
                environContent = safeFileRead("/proc/self/environ") ?: "",
                procSelfStatus = safeFileRead("/proc/self/status") ?: "",
                nativeMountInfo = NativeBridge.safeReadMountInfo().ifEmpty {
                    // An empty native read falls back to the Java read of the same file, so
                    // nativeMountInfo may not come from the native layer at all.
                    safeFileRead("/proc/self/mountinfo") ?: ""
                }
            )
        }

        /** 永不抛出异常的安全工厂方法 */
        fun createSafe(): ScanContext = try {
            // Catching Throwable also covers Errors. Any failure discards every value already read
            // and gives the fully empty context, never a partial one.
            create()
        } catch (e: Throwable) {
            ScanContext(
                mountInfo = "", maps = "", psOutput = "", nativeMaps = "",
                procModules = "", cpuinfo = "", procVersion = "",
                bootProperties = emptyMap(), buildPropContent = "",
                selinuxContext = "", environContent = "", procSelfStatus = "",
                nativeMountInfo = ""
            )
        }
    }
}

/*
 * Registers a root-category detector whose two detect overloads both return
 * EnhancedDetectors.rootPaths() directly. The ScanContext is never passed on, so the result is the
 * same whichever entry point a caller uses.
 */
package com.torsatec.detectors.root

import android.content.Context

import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.EnhancedDetectors

/**
 * su二进制文件检测器
 * 转调 EnhancedDetectors.rootPaths()
 */
class SuBinaryDetector : IDetector {
    override val id = "su_binary"
    override val name = "su二进制文件扫描"
    override val category = DetectorCategory.ROOT
    override val priority = 10

    private val suPaths = listOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/vendor/bin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/bin/.ext/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/su",
        "/su/bin/su"
    )

    private val superuserApkPath = "/system/app/Superuser.apk"

    private val additionalPaths = listOf(
        "/system/app/SuperSU.apk" to "SuperSU管理器APK",
        "/system/app/Magisk.apk" to "Magisk管理器APK",
        "/system/framework/XposedBridge.jar" to "XposedBridge框架库",
        "/system/lib/libxposed_art.so" to "Xposed ART Hook库(lib)",
        "/system/lib64/libxposed_art.so" to "Xposed ART Hook库(lib64)"
    )

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        // Delegates straight to EnhancedDetectors.rootPaths(). The scanContext argument is
        // dropped, so nothing in it can change this result.
        return EnhancedDetectors.rootPaths()
    }

    override suspend fun detect(context: Context): DetectorResult {
        // Makes the same delegation as the context-taking overload, so callers with or without a
        // ScanContext reach the same code.
        return EnhancedDetectors.rootPaths()
    }
}

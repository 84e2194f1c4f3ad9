/*
 * Reports whether Riru leaves traces by checking one directory path and the preloaded memory-map
 * text held in the scan context. Each check runs as a separate guarded step that adds one PASS or
 * FAIL item to a shared list. The finished list is returned as a Success result. Any failure
 * outside the steps still yields an empty Success rather than an error.
 */
package com.torsatec.detectors.hook

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileExists

/**
 * Riru框架检测器。
 * 检测/data/misc/riru目录和/proc/self/maps中是否包含riru相关映射。
 * 支持ScanContext注入，maps内容取自预读上下文。
 */
class RiruDetector : IDetector {

    override val id = "riru"
    override val name = "Riru框架检测"
    override val category = DetectorCategory.HOOK
    override val priority: Int = 24

    /** 使用安全的默认扫描上下文执行检测 */
    override suspend fun detect(context: Context): DetectorResult =
        detect(context, ScanContext.createSafe())

    /**
     * 使用给定扫描上下文执行Riru框架检测。
     *
     * @param context Android上下文
     * @param scanContext 预读取的扫描上下文数据
     * @return 检测结果
     */
    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        // Because runCatching is inline, the return at the end leaves detect directly with the
        // collected items. The fold below only decides the result when an exception escapes the
        // inner blocks, and then it gives an empty Success.
        runCatching {
            val items = mutableListOf<DetectionItem>()

            // 策略1：检查/data/misc/riru目录
            runCatching {
                val paths = listOf("/data/misc/riru")
                // Only the existing paths are kept, so the FAIL detail lists exactly those found,
                // joined by commas.
                val found = paths.filter { safeFileExists(it) }
                if (found.isNotEmpty()) {
                    items.add(DetectionItem(
                        name = "Riru目录",
                        status = DetectionStatus.FAIL,
                        detail = "发现Riru相关目录: ${found.joinToString(", ")}",
                        severity = Severity.CRITICAL
                    ))
                } else {
                    items.add(DetectionItem(
                        name = "Riru目录",
                        status = DetectionStatus.PASS,
                        detail = "未发现Riru相关目录",
                        severity = Severity.LOW
                    ))
                }
            }

            // 策略2：检查scanContext中cached的maps内容
            // 使用预读上下文，避免重复IO
            runCatching {
                // The match is case-sensitive on the lowercase text riru. An empty maps string
                // still splits into one empty line, which matches nothing and yields PASS, so
                // missing map data is not told apart from a clean process.
                val riruLines = scanContext.maps.lines().filter { it.contains("riru") }
                if (riruLines.isNotEmpty()) {
                    items.add(DetectionItem(
                        name = "Riru内存映射",
                        status = DetectionStatus.FAIL,
                        detail = "maps中发现${riruLines.size}条Riru相关映射",
                        severity = Severity.CRITICAL
                    ))
                } else {
                    items.add(DetectionItem(
                        name = "Riru内存映射",
                        status = DetectionStatus.PASS,
                        detail = "maps中未发现Riru相关映射",
                        severity = Severity.LOW
                    ))
                }
            }

            return DetectorResult.Success(items)
        }.fold(
            onSuccess = { return it },
            onFailure = { return DetectorResult.Success(emptyList()) }
        )
    }
}

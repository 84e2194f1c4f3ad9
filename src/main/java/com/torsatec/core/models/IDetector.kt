/*
 * Declares what every detector exposes: identity, category, priority, a timeout defaulting to
 * 5000, and a suspend detect. The two-argument detect falls back to the plain one unless a
 * detector overrides it.
 */
package com.torsatec.core.models

import android.content.Context

/** 检测器接口 */
interface IDetector {
    val id: String
    val name: String
    val category: DetectorCategory
    val priority: Int
    val timeout: Long get() = 5000L
    suspend fun detect(context: Context): DetectorResult

    /**
     * 带扫描级上下文的检测入口。
     * 默认忽略 [scanContext]，行为与 [detect] 完全一致。
     * 支持上下文优化的检测器可覆盖此方法以复用预采集数据。
     */
    suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult =
        detect(context)
}

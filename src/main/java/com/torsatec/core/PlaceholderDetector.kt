package com.torsatec.core

import android.content.Context
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector

/**
 * 占位检测器 — 用于暂未实现的检测项。
 *
 * @param id 唯一标识符
 * @param name 显示的名称
 * @param category 分类组
 * @param priority 优先级
 */
class PlaceholderDetector(
    override val id: String,
    override val name: String,
    override val category: DetectorCategory,
    override val priority: Int
) : IDetector {

    /**
     * Always returns Skipped whatever the context. The constructor values only identify the entry.
     */
    override suspend fun detect(context: Context): DetectorResult {
        return DetectorResult.Skipped("待实现")
    }
}

package com.torsatec.core.models

/** 检测结果密封类（区分成功/跳过） */
sealed class DetectorResult {
    /** 正常返回检测项列表（可能为空） */
    data class Success(val items: List<DetectionItem>) : DetectorResult()
    /** 跳过执行，不产生任何结果项 */
    data class Skipped(val reason: String) : DetectorResult()
}

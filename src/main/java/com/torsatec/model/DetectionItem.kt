package com.torsatec.model

/**
 * 单项检测结果
 */
data class DetectionItem(
    val name: String,
    val description: String,
    val status: DetectionStatus,
    val detail: String = ""
)

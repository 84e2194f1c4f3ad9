package com.torsatec.model

/**
 * 检测结果分类
 */
data class CategoryResult(
    val categoryName: String,
    val categoryIcon: String,
    val items: List<DetectionItem>,
    val riskLevel: RiskLevel
)

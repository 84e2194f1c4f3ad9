package com.torsatec.model

/**
 * 完整检测报告
 */
data class DetectionReport(
    val categories: List<CategoryResult>,
    val overallRisk: RiskLevel,
    val riskScore: Int,
    val timestamp: Long = System.currentTimeMillis(),
    val deviceInfo: DeviceInfo
)

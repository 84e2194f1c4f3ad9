package com.torsatec.model

/**
 * 设备基本信息
 */
data class DeviceInfo(
    val brand: String,
    val model: String,
    val androidVersion: String,
    val sdkLevel: Int,
    val buildFingerprint: String,
    val kernel: String
)

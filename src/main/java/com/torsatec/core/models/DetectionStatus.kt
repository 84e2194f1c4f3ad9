package com.torsatec.core.models

/** 检测状态 */
enum class DetectionStatus { PASS, WARNING, FAIL }

package com.torsatec.core.models

/** 严重度 */
enum class Severity { LOW, MEDIUM, HIGH, CRITICAL }

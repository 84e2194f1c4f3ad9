/*
 * Defines one detector finding: a name, a status, a detail text and a severity, plus a
 * diagnostic-only flag that only the five-argument constructor can set. A third constructor maps
 * alternative argument names onto the primary one, and copy hands its work to
 * FalsePositiveFixes.copyItem.
 */
package com.torsatec.core.models

import com.torsatec.guard.FalsePositiveFixes

/** 单项检测项 */
class DetectionItem(
    val name: String,
    val status: DetectionStatus,
    val detail: String,
    val severity: Severity
) {
    /**
     * Stays false for items built through the primary or alias constructors, because the private
     * setter is only written in the five-argument constructor.
     */
    var isDiagnosticOnly: Boolean = false
        private set

    constructor(
        name: String,
        status: DetectionStatus,
        detail: String,
        severity: Severity,
        isDiagnosticOnly: Boolean
    ) : this(name, status, detail, severity) {
        // Runs after the primary constructor has set the four fields, so the flag is the only
        // thing this constructor adds.
        this.isDiagnosticOnly = isDiagnosticOnly
    }

    /** Detectors also call the name title or item, and the detail description or rawData. */
    constructor(
        title: String? = null, item: String? = null, name: String? = null, status: DetectionStatus,
        description: String? = null, rawData: String? = null, detail: String? = null, severity: Severity
    ) : this(title ?: item ?: name ?: "", status, description ?: rawData ?: detail ?: "", severity)

    /**
     * These four operators let callers destructure an item as val (n, s, d, sev) = item; the
     * diagnostic flag is not among them.
     */
    operator fun component1(): String = name

    operator fun component2(): DetectionStatus = status

    operator fun component3(): String = detail

    operator fun component4(): Severity = severity

    /** 复制由 FalsePositiveFixes 统一处理 */
    fun copy(
        name: String = this.name,
        status: DetectionStatus = this.status,
        detail: String = this.detail,
        severity: Severity = this.severity
    ): DetectionItem = FalsePositiveFixes.copyItem(this, name, status, detail, severity)

    /** 相等性包含 isDiagnosticOnly，hashCode 与 toString 不包含 */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DetectionItem) return false
        // The flag is compared first, so two items with the same four fields but different flags
        // are unequal.
        if (isDiagnosticOnly != other.isDiagnosticOnly) return false
        if (name != other.name) return false
        if (status != other.status) return false
        if (detail != other.detail) return false
        return severity == other.severity
    }

    /**
     * The flag is left out of the hash; this still fits equals, because equal items always share
     * all four hashed fields.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = result * 31 + status.hashCode()
        result = result * 31 + detail.hashCode()
        result = result * 31 + severity.hashCode()
        return result
    }

    /**
     * The flag is omitted here, so two unequal items can print the same text.
     */
    override fun toString(): String =
        "DetectionItem(name=$name, status=$status, detail=$detail, severity=$severity)"
}

/*
 * States of a single detection item, from unchecked through safe to increasingly severe risk.
 */
package com.torsatec.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 单项检测项的状态枚举
 */
public enum DetectionStatus {
    /** 未检测 */
    UNKNOWN,
    /** 安全 */
    SAFE,
    /** 警告（可疑但尚不确定） */
    WARNING,
    /** 危险（明确的风险项） */
    DANGER,
    /** 极高风险（应立即处理） */
    CRITICAL;

    /**
     * Built once from values(), keeping declaration order.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}

/*
 * Risk levels for the summary page, each pairing a display label with a numeric score.
 */
package com.torsatec.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 风险等级枚举，用于汇总页的综合评分显示
 */
public enum RiskLevel {
    /**
     * Scores rise by one per level in declaration order, SAFE 0 through CRITICAL 4, so ordinal
     * equals score.
     */
    SAFE("安全", 0),
    LOW("低风险", 1),
    MEDIUM("中风险", 2),
    HIGH("高风险", 3),
    CRITICAL("极高风险", 4);

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String label;
    private final int score;

    RiskLevel(String label, int score) {
        this.label = label;
        this.score = score;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getLabel() {
        return label;
    }

    public final int getScore() {
        return score;
    }
}

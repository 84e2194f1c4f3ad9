/*
 * Maps a Rules status code to the colors and symbol used to display it. Each method tests WARNING,
 * then FAIL, and falls back to the pass value, so any other integer renders as passing.
 */
package com.torsatec.fix;

import androidx.compose.ui.graphics.ColorKt;

import theme.AppColors;

/** Maps a rule status to its presentation colors and symbol. */
public final class UiColors {
    public static long background(int status) {
        if (status == Rules.WARNING) return ColorKt.Color(0xFFFFF8E1L);
        if (status == Rules.FAIL) return AppColors.failBackground;
        return AppColors.passBackground;
    }

    public static long tone(int status) {
        if (status == Rules.WARNING) return AppColors.warning;
        if (status == Rules.FAIL) return AppColors.fail;
        return AppColors.pass;
    }

    /**
     * Matches tone except for passing statuses, which use passText instead of pass.
     */
    public static long text(int status) {
        if (status == Rules.WARNING) return AppColors.warning;
        if (status == Rules.FAIL) return AppColors.fail;
        return AppColors.passText;
    }

    public static String symbol(int status) {
        if (status == Rules.WARNING) return "!";
        if (status == Rules.FAIL) return "✗";
        return "✓";
    }
}

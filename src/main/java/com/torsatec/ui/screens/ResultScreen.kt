/*
 * Shows the outcome of a detection run. It tallies item statuses into four summary counts, then
 * lists every detector as a collapsible card, sorted with ResultComparator. ResultScreen owns the
 * expanded state in a map keyed by detector and hands each ResultDetectorCard its flag and a
 * toggle callback. Each card works out its headline status and label through FalsePositiveFixes
 * and shows ResultDetectorContent while expanded. SubItemRow draws a check row from a pass/fail
 * flag, and SubItemRowByTone draws one from an integer tone resolved through UiColors.
 */
package com.torsatec.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.fix.UiColors
import com.torsatec.guard.FalsePositiveFixes
import androidx.activity.compose.BackHandler
import app.detect.ResultComparator
import theme.AppColors

@Composable
fun ResultScreen(
    results: List<Pair<IDetector, DetectorResult>>,
    durationMs: Long,
    onBack: () -> Unit
) {
    // System back goes to the same onBack callback as the arrow button in the header.
    BackHandler { onBack() }

    // The counters are recomputed on every recomposition from results. A Success with no items
    // counts as one safe entry, and a Skipped counts as one risk. Diagnostic-only items are left
    // out of every counter. Items with a status other than PASS, WARNING or FAIL still raise
    // total, so total can exceed safe + risk + danger. Example: items PASS, FAIL and a diagnostic
    // WARNING give total 2, safe 1, danger 1.
    var total = 0; var safe = 0; var risk = 0; var danger = 0
    for ((_, r) in results) {
        when (r) {
            is DetectorResult.Success -> {
                if (r.items.isEmpty()) { total++; safe++ }
                else for (item in r.items) {
                    if (item.isDiagnosticOnly) continue
                    total++
                    when (item.status) {
                        // The tally reads item.status directly, while ResultDetectorCard
                        // classifies items through FalsePositiveFixes.countedStatus.
                        DetectionStatus.PASS -> safe++
                        DetectionStatus.WARNING -> risk++
                        DetectionStatus.FAIL -> danger++
                        else -> {}
                    }
                }
            }
            is DetectorResult.Skipped -> { total++; risk++ }
            else -> {}
        }
    }

    // The map is remembered, so expansion survives recomposition. A detector with no entry counts
    // as collapsed, and entries are never cleared when results change.
    val expandedStates = remember { mutableStateMapOf<IDetector, Boolean>() }

    // The sort runs again on every recomposition and yields a new list without changing results.
    val sortedResults = results.sortedWith(ResultComparator(1))

    // The text is cached per durationMs value. For example, 850 gives "850ms" and 1234 gives
    // "1.234s". The format uses the default locale, so the decimal separator can differ by device.
    val durationText = remember(durationMs) {
        if (durationMs < 1000) "${durationMs}ms" else "%.3fs".format(durationMs / 1000.0)
    }

    // Status-bar inset padding keeps the header below the system bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.background)
            .windowInsetsPadding(WindowInsets.statusBars),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 36dp box gives the back icon a larger tap target than the icon itself.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clickable(onClick = { onBack() }),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    tint = AppColors.textPrimary,
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "检测结果",
                color = AppColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
        ) {
            // The summary and its spacer are separate lazy items ahead of the detector cards, so
            // they scroll away with the list.
            item { SummaryCard(total, safe, risk, danger, durationText) }
            item { Spacer(modifier = Modifier.height(16.dp)) }
            // Keying by detector id keeps item identity stable across re-sorting. Ids must be
            // unique within results, because LazyColumn rejects duplicate keys.
            items(sortedResults, key = { it.first.id }) { (detector, result) ->
                val isExpanded = expandedStates[detector] ?: false
                ResultDetectorCard(
                    detector = detector,
                    result = result,
                    expanded = isExpanded,
                    onToggle = { expandedStates[detector] = !isExpanded },
                )
                // The spacer sits inside the item, so the gap belongs to each card, including the
                // last one.
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Draws a large coloured value above a small grey label, both centred, as one column of the
 * summary row.
 */
@Composable
fun StatItem(value: String, label: String, color: Color) {
    Column(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = value, color = color, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(text = label, color = AppColors.textSecondary, fontSize = 12.sp)
    }
}

@Composable
fun ResultDetectorCard(
    detector: IDetector,
    result: DetectorResult,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)

    // Both vals are assigned exactly once in each branch below. A new result branch must set both
    // before displayStatusText reads statusText.
    val status: DetectionStatus
    val statusText: String
    when (result) {
        is DetectorResult.Success -> {
            // Both counts use FalsePositiveFixes.countedStatus rather than the raw item status.
            // FAIL wins over WARNING. Example: two counted FAIL items and three WARNING items give
            // status FAIL and "2 项危险"; the warnings are not mentioned.
            val criticalCount = result.items.count {
                FalsePositiveFixes.countedStatus(it) == DetectionStatus.FAIL
            }
            val warningCount = result.items.count {
                FalsePositiveFixes.countedStatus(it) == DetectionStatus.WARNING
            }
            when {
                criticalCount > 0 -> {
                    status = DetectionStatus.FAIL
                    statusText = "$criticalCount 项危险"
                }

                warningCount > 0 -> {
                    status = DetectionStatus.WARNING
                    statusText = "$warningCount 项风险"
                }

                else -> {
                    // With no counted FAIL or WARNING, both the status and the label come from
                    // FalsePositiveFixes, so this branch is not always PASS.
                    status = FalsePositiveFixes.noRiskStatus(result)
                    statusText = FalsePositiveFixes.clearLabel(result)
                }
            }
        }

        is DetectorResult.Skipped -> {
            // A skipped detector shows in warning colour, matching how the summary counts it as a
            // risk.
            status = DetectionStatus.WARNING
            statusText = "已跳过"
        }
    }
    // The final label also passes through withDiagnostics with the whole result, whichever branch
    // produced statusText.
    val displayStatusText = FalsePositiveFixes.withDiagnostics(statusText, result)

    // The arrow turns between 0 and 180 degrees over 200ms, following the expanded flag.
    val arrowRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(200),
        label = "arrow",
    )

    Column {
        // Clip comes before background and clickable, so the fill and the press feedback keep the
        // rounded corners. Padding comes last, so the whole box stays clickable.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(AppColors.surfaceTint)
                .clickable(onClick = { onToggle() })
                .padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = detector.name,
                    color = AppColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                )
                // PASS uses the safe colour. FAIL uses danger, and every other status, including
                // any returned by noRiskStatus, uses the warning colour.
                if (status == DetectionStatus.PASS) {
                    Text(
                        text = displayStatusText,
                        color = AppColors.safe,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                } else {
                    val statusColor = if (status == DetectionStatus.FAIL) AppColors.danger else AppColors.statusWarning
                    Text(
                        text = displayStatusText,
                        color = statusColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                Spacer(modifier = Modifier.width(4.dp))
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = if (expanded) "收起" else "展开",
                    modifier = Modifier
                        .size(20.dp)
                        .rotate(arrowRotation),
                    tint = AppColors.textSecondary,
                )
            }
        }

        // The content is composed only while visible or animating, expanding and shrinking over
        // 300ms.
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(animationSpec = tween(300)),
            exit = shrinkVertically(animationSpec = tween(300)),
        ) {
            ResultDetectorContent(result)
        }
    }
}


/**
 * The passed flag alone decides the row background, badge glyph, badge colour and title colour.
 * Failed rows use the danger colour for both badge and title.
 */
@Composable
fun SubItemRow(
    title: String,
    detail: String,
    passed: Boolean,
) {
    val bg = if (passed) AppColors.surfaceTint else AppColors.rowBackground
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clip(shape)
            .background(bg)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 20dp circle with a 10% alpha tint of the badge colour sits behind the glyph.
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(if (passed) AppColors.safe.copy(alpha = 0.1f) else AppColors.danger.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (passed) "✓" else "✗",
                    color = if (passed) AppColors.safe else AppColors.danger,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = if (passed) AppColors.textPrimary else AppColors.danger,
                    fontSize = 13.sp,
                )
                // An empty detail string leaves out the second line entirely rather than drawing
                // an empty Text.
                if (detail.isNotEmpty()) {
                    Text(
                        text = detail,
                        color = AppColors.textSecondary,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/**
 * Same layout as SubItemRow, but every colour and the badge glyph come from UiColors, looked up by
 * the integer tone.
 */
@Composable
fun SubItemRowByTone(
    title: String,
    detail: String,
    tone: Int,
) {
    // Color(ULong) reads the value as Compose's packed colour representation, so UiColors must
    // return values in that form.
    val bg = Color(UiColors.background(tone).toULong())
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clip(shape)
            .background(bg)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(Color(UiColors.tone(tone).toULong()).copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = UiColors.symbol(tone),
                    color = Color(UiColors.tone(tone).toULong()),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = Color((if (tone != 0) UiColors.text(tone) else UiColors.tone(tone)).toULong()),
                    fontSize = 13.sp,
                )
                if (detail.isNotEmpty()) {
                    Text(
                        text = detail,
                        color = AppColors.textSecondary,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/**
 * Four counts sit in one evenly spaced row, with the duration line centred below them.
 */
@Composable
fun SummaryCard(
    total: Int,
    safe: Int,
    risk: Int,
    danger: Int,
    durationText: String,
) {
    val shape = RoundedCornerShape(16.dp)
    val cardBg = AppColors.cardBackground
    // Shadow comes before clip so the elevation is not cut off. Its ambient and spot colours equal
    // the card background.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 2.dp,
                shape = shape,
                ambientColor = cardBg,
                spotColor = cardBg,
            )
            .clip(shape)
            .background(cardBg)
            .padding(20.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // SpaceEvenly spreads the four StatItems across the full card width whatever their
            // digit counts.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                StatItem(total.toString(), "总检测项", AppColors.textPrimary)
                StatItem(safe.toString(), "安全", AppColors.safe)
                StatItem(risk.toString(), "风险", AppColors.statusWarning)
                StatItem(danger.toString(), "危险", AppColors.danger)
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "检测耗时: $durationText",
                color = AppColors.textSecondary,
                fontSize = 12.sp,
            )
        }
    }
}

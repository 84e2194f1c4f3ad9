/*
 * Renders one entry of a lazy detector list from a shared items list, and kind decides how the
 * entry at the given index is cast and drawn. Kind 0 hands a detector/result pair to
 * DetectorRowContent inside an animated entry. Any other kind turns a ScanItemState into a
 * three-level status and a label, both counted through FalsePositiveFixes, and draws them as a
 * tappable card with a status dot, label and rotating chevron. Expansion lives in the caller-owned
 * expandedMap keyed by detector id, so a tap writes to the map and recomposes whoever reads that
 * key. The runtime type of each entry must match the cast that kind selects.
 */
package com.torsatec.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import anim.AnimatedItemHost
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.guard.FalsePositiveFixes
import theme.AppColors

/**
 * Lazy list item content for the detector lists. Kind 0 renders
 * detector/result pairs; any other kind renders live scan states
 * as expandable cards.
 */
class DetectorItemLambda(
    private val items: List<Any?>,
    private val expandedMap: SnapshotStateMap<String, Boolean>,
    private val kind: Int, // 0 = detector/result pairs, otherwise scan states
) {
    /**
     * Operator invoke lets an instance be called like a lambda with (scope, index), so it can
     * serve as lazy item content.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Only 0 selects the pair branch, and every other value, negative ones included, takes the
        // scan-state branch.
        when (kind) {
            0 -> {
                // Generic arguments are erased, so this cast checks only that the entry is a Pair,
                // and element types are checked when first and second are used.
                @Suppress("UNCHECKED_CAST")
                val pair = items[index] as Pair<IDetector, DetectorResult>
                val detector = pair.first
                val result = pair.second
                // A missing key reads as null, and == true turns that into collapsed, so each row
                // starts closed until its id is written.
                val isExpanded = expandedMap[detector.id] == true
                AnimatedItemHost.AnimatedEntry(index) {
                    DetectorRowContent(detector, result, isExpanded, expandedMap)
                }
                // The 8 dp gap sits outside the animated entry, so it is laid out even while the
                // entry animates.
                Spacer(Modifier.height(8.dp))
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val state = items[index] as ScanItemState
                // The key is the detector id, not the index, so expansion stays with the detector
                // if the list order changes.
                val isExpanded = expandedMap[state.detector.id] == true
                val status = state.phase
                val result = state.result
                // Pending maps to PASS and both Checking and Skipped map to WARNING. A Done
                // Success is FAIL if any item counts as FAIL, else WARNING if any counts as
                // WARNING, else PASS, so counted statuses [PASS, WARNING, FAIL] give FAIL. A Done
                // Skipped result gives WARNING, and any other result, null included, gives PASS.
                val uiStatus = when (status) {
                    CheckPhase.Pending -> DetectionStatus.PASS
                    CheckPhase.Checking -> DetectionStatus.WARNING
                    CheckPhase.Done -> when (result) {
                        is DetectorResult.Success -> {
                            when {
                                result.items.any {
                                    FalsePositiveFixes.countedStatus(it) == DetectionStatus.FAIL
                                } -> DetectionStatus.FAIL
                                result.items.any {
                                    FalsePositiveFixes.countedStatus(it) == DetectionStatus.WARNING
                                } -> DetectionStatus.WARNING
                                else -> DetectionStatus.PASS
                            }
                        }
                        is DetectorResult.Skipped -> DetectionStatus.WARNING
                        else -> DetectionStatus.PASS
                    }
                    CheckPhase.Skipped -> DetectionStatus.WARNING
                }
                // Uses the same counted status as uiStatus, so the label and dot agree, and
                // failures outrank warnings. With 2 FAIL and 3 WARNING items the label reports
                // only the 2. With neither, clearLabel supplies the text.
                val statusText = run {
                    when (status) {
                        CheckPhase.Pending -> "等待检测"
                        CheckPhase.Checking -> "检测中..."
                        CheckPhase.Done -> when (result) {
                            is DetectorResult.Success -> {
                                val fail = result.items.count {
                                    FalsePositiveFixes.countedStatus(it) == DetectionStatus.FAIL
                                }
                                val warn = result.items.count {
                                    FalsePositiveFixes.countedStatus(it) == DetectionStatus.WARNING
                                }
                                if (fail > 0) "$fail 项危险"
                                else if (warn > 0) "$warn 项风险"
                                else FalsePositiveFixes.clearLabel(result)
                            }
                            is DetectorResult.Skipped -> "已跳过"
                            else -> "完成"
                        }
                        CheckPhase.Skipped -> "已跳过"
                    }
                }
                // Result can still be null here while the phase is Pending or Checking.
                val displayStatusText = FalsePositiveFixes.withDiagnostics(statusText, result)
                // The chevron turns from 0 to 180 degrees over 200 ms whenever isExpanded flips.
                val chevronRot = animateFloatAsState(
                    targetValue = if (isExpanded) 180f else 0f,
                    animationSpec = tween(200),
                    label = "arrow",
                )
                val cardShape = RoundedCornerShape(10.dp)
                // Animates the column's height over 200 ms as the detail rows are added or
                // removed.
                Column(modifier = Modifier.animateContentSize(
                    animationSpec = tween(200),
                )) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(cardShape)
                            .background(AppColors.cardBackground)
                            .clickable { expandedMap[state.detector.id] = !isExpanded }
                            .padding(horizontal = 16.dp, vertical = 14.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // An 8 dp circle whose colour follows uiStatus, one colour for each of
                            // PASS, WARNING and FAIL.
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(when (uiStatus) {
                                        DetectionStatus.PASS -> AppColors.statusPass
                                        DetectionStatus.WARNING -> AppColors.statusWarning
                                        DetectionStatus.FAIL -> AppColors.statusFail
                                    }),
                            )
                            Spacer(Modifier.width(10.dp))
                            // Weight 1f gives the name all width left over, pushing the status
                            // label and chevron to the trailing edge.
                            Text(text = state.detector.name,
                                fontSize = 14.sp, fontWeight = FontWeight.Medium,
                                color = AppColors.textPrimary,
                                modifier = Modifier.weight(1f))
                            // Both branches share size and weight and differ only in colour: pass
                            // colour for PASS, fail colour for FAIL, warning colour otherwise.
                            when (uiStatus) {
                                DetectionStatus.PASS -> {
                                    Text(text = displayStatusText, fontSize = 13.sp,
                                        color = AppColors.statusPass,
                                        fontWeight = FontWeight.Medium)
                                }
                                else -> {
                                    Text(text = displayStatusText,
                                        fontSize = 13.sp,
                                        color = if (uiStatus == DetectionStatus.FAIL) AppColors.statusFail else AppColors.statusWarning,
                                        fontWeight = FontWeight.Medium)
                                }
                            }
                            Spacer(Modifier.width(4.dp))
                            // The content description switches between collapse and expand wording
                            // to match the current state.
                            Icon(
                                Icons.Default.KeyboardArrowDown,
                                contentDescription = if (isExpanded) "收起" else "展开",
                                modifier = Modifier.size(20.dp).rotate(chevronRot.value),
                                tint = AppColors.textSecondary
                            )
                        }
                    }
                    // Detail rows are only composed while the card is open, so their content is
                    // built again on each open.
                    if (isExpanded) {
                        // Expanded detail rows for this detector.
                        Column(modifier = Modifier.padding(top = 2.dp)) {
                            when (result) {
                                is DetectorResult.Success -> {
                                    // Rows come from displayItems rather than result.items
                                    // directly, and an empty list yields a single passing row.
                                    val displayItems = FalsePositiveFixes.displayItems(result)
                                    if (displayItems.isEmpty()) {
                                        ScanSubItemRow("检测通过", "", isActive = true)
                                    } else {
                                        // Each item gets a tone from uiCode applied to its status,
                                        // not a fixed colour.
                                        displayItems.forEach { item ->
                                            ScanSubItemRowTone(item.name, item.detail, FalsePositiveFixes.uiCode(item.status))
                                        }
                                    }
                                }
                                is DetectorResult.Skipped -> ScanSubItemRow(result.reason, "", isActive = false)
                                // With no result yet, the row repeats the phase label, and
                                // isActive is true only for Pending.
                                null -> ScanSubItemRow(
                                    if (status == CheckPhase.Checking) "检测中..." else "等待检测",
                                    "",
                                    isActive = status == CheckPhase.Pending
                                )
                                else -> {}
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders the detection progress screen from the view model's scan state and hands the finished
 * results to the caller. ScanScreen collects scanState and branches on it: the loading state shows
 * a centered message, Scanning and CompleteScanResult both go through ScanContent, and ErrorState
 * shows the error message. A completed scan is drawn as a full progress ring, then after a short
 * delay its results and duration go to onScanEnd. ScanContent sorts the items, keeps expansion
 * state per detector, and passes both to LazyListContentBuilder to fill the list. The two sub-item
 * row composables share one layout: one is colored by a boolean, the other by a tone code looked
 * up in UiColors.
 */
package com.torsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.detect.ResultComparator
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.fix.UiColors
import com.torsatec.ui.components.ProgressRing
import kotlinx.coroutines.delay
import theme.AppColors

@Composable
fun ScanScreen(
    viewModel: DetectionViewModel,
    onScanEnd: (List<Pair<IDetector, DetectorResult>>, Long) -> Unit
) {
    // The by-delegate reads the collected State, so this composable recomposes each time scanState
    // emits a new value.
    val uiState by viewModel.scanState.collectAsState()
    Box(modifier = Modifier.fillMaxSize().background(AppColors.background)) {
        // Binding the state to a local val lets each branch smart-cast it. The delegated uiState
        // property itself cannot be smart-cast.
        when (val state = uiState) {
            is ScanUiStateLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("准备检测...", color = AppColors.text, fontSize = 16.sp) }
            is Scanning -> ScanContent(state.currentName, state.current, state.total, state.items)
            is CompleteScanResult -> {
                // current and total are both the result count, so the ring is full. For example, 5
                // results draw 5 / 5 at progress 1f, while 0 results fall to 0f through the guard
                // in ScanContent. Each pair becomes a ScanItemState whose phase is Skipped only
                // for DetectorResult.Skipped; every other result gets Done.
                ScanContent("检测完成", state.results.size, state.results.size, state.results.map { (det, res) -> ScanItemState(det, res, if (res is DetectorResult.Skipped) CheckPhase.Skipped else CheckPhase.Done) })
                // Keyed on Unit, so this runs once while the completed branch stays composed. If
                // the state leaves CompleteScanResult within the 300 ms, the coroutine is
                // cancelled and onScanEnd is not called.
                LaunchedEffect(Unit) {
                    delay(300)
                    onScanEnd(state.results, state.durationMs)
                }
            }
            is ErrorState -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("❌", color = AppColors.text, fontSize = 48.sp)
                Spacer(modifier = Modifier.height(16.dp))
                Text("检测异常", color = AppColors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(8.dp))
                // The error message is padded and centered so long text wraps under the heading
                // instead of running to the screen edges.
                Text(state.message, color = AppColors.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 32.dp), textAlign = TextAlign.Center)
            }
            else -> {}
        }
    }
}

@Composable
fun ScanContent(title: String, current: Int, total: Int, items: List<ScanItemState>) {
    // The list is re-sorted on every recomposition with the raw items, so the caller can pass them
    // in any order.
    val sorted = items.sortedWith(ResultComparator(2))
    // Expansion is stored per detector id rather than per position, so it follows a row when the
    // sort order changes. The map lives only as long as this composable stays in composition.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(modifier = Modifier.height(48.dp))
        // The guard avoids dividing by zero before any total is known. Otherwise the fraction is
        // current over total, e.g. 3 of 12 gives 0.25f.
        ProgressRing(if (total > 0) current.toFloat() / total else 0f, Modifier, size = 100.dp)
        Spacer(modifier = Modifier.height(16.dp))
        Text(title, color = AppColors.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
        Text("正在检测中...", color = AppColors.textSecondary, fontSize = 13.sp)
        Spacer(modifier = Modifier.height(16.dp))
        // weight(1f) gives the list only the height left after the header and the bottom counter,
        // so the counter stays on screen however many rows there are.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(vertical = 8.dp)) {
            // LazyListContentBuilder returns something that is invoked with this LazyListScope,
            // and that call emits the rows for the sorted items and their expansion map.
            LazyListContentBuilder(sorted, expanded)(this)
        }
        // The counter shows the same raw current and total values that drive the ring above.
        Text("已检测 $current / $total", color = AppColors.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(bottom = 16.dp))
    }
}

/**
 * Draws one sub-check row. isActive selects the active background, accent color and tick, or the
 * inactive background, dim color and cross. The detail line appears only when detail is non-empty.
 */
@Composable
fun ScanSubItemRow(label: String, detail: String, isActive: Boolean) {
    val shape = RoundedCornerShape(8.dp)
    val bg = if (isActive) AppColors.rowActive else AppColors.rowInactive
    val color = if (isActive) AppColors.accent else AppColors.dim
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp).clip(shape).background(bg).padding(horizontal = 14.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge circle uses the symbol color at 10% alpha, so it is tinted to match the
            // symbol without covering the row background.
            Box(modifier = Modifier.size(20.dp).clip(CircleShape).background(color.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
                Text(if (isActive) "✓" else "✗", color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(label, color = if (isActive) AppColors.text else AppColors.dim, fontSize = 13.sp)
                if (detail.isNotEmpty()) Text(detail, color = AppColors.textSecondary, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Same layout as ScanSubItemRow, but the background, symbol color and symbol all come from
 * UiColors for the given tone instead of a boolean.
 */
@Composable
fun ScanSubItemRowTone(label: String, detail: String, tone: Int) {
    val shape = RoundedCornerShape(8.dp)
    // UiColors returns numeric color values. They are converted to ULong and used directly as
    // packed Compose Color values.
    val bg = Color(UiColors.background(tone).toULong())
    val textColor = Color(UiColors.tone(tone).toULong())
    val symbol = UiColors.symbol(tone)
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp).clip(shape).background(bg).padding(horizontal = 14.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(20.dp).clip(CircleShape).background(textColor.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
                Text(symbol, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // tone 0 keeps the tone color for the label itself
                Text(label, color = if (tone != 0) Color(UiColors.text(tone).toULong()) else textColor, fontSize = 13.sp)
                if (detail.isNotEmpty()) Text(detail, color = AppColors.textSecondary, fontSize = 11.sp)
            }
        }
    }
}

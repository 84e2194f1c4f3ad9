package app.main

import androidx.compose.runtime.MutableState
import com.torsatec.guard.NavigationStateStore

/**
 * Stores the results before the screen, so a saved Result screen always has its data.
 */
fun saveResult(results: MutableState<List<RuleResult>?>, elapsedMs: MutableState<Long>, screenState: MutableState<Screen>): (List<RuleResult>, Long) -> Unit = { rs, durationMs ->
    NavigationStateStore.saveResult(rs, durationMs)
    results.value = rs
    elapsedMs.value = durationMs
    NavigationStateStore.saveScreen(Screen.Result)
    screenState.value = Screen.Result
}

/** One detector with its result, as a scan hands it to the Result screen. */
typealias RuleResult = Pair<com.torsatec.core.models.IDetector, com.torsatec.core.models.DetectorResult>

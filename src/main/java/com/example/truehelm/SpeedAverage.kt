package com.example.truehelm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Minimum span (oldest -> newest) of retained samples required before an
// average is surfaced.
internal const val AVERAGE_MIN_SPAN_MS = 30_000L

// Maximum history length (oldest timestamp to keep) and tick cadence.
internal const val AVERAGE_WINDOW_MS = 60_000L
private const val AVERAGE_TICK_MS = 1_000L

// If two samples land further apart than this, the window is restarted rather
// than averaging across the gap.
internal const val AVERAGE_MAX_GAP_MS = 10_000L

@Composable
fun rememberSpeedAverage(): SpeedAverageState {
    // Held across recompositions so the sample history survives, and the tick loop below is
    // cancelled when this leaves composition.
    val state = remember { SpeedAverageState() }

    // Self-ticking expiry: drop samples older than AVERAGE_WINDOW_MS every second,
    // independent of incoming samples, for as long as this stays in composition.
    LaunchedEffect(Unit) {
        while (isActive) {
            delay(AVERAGE_TICK_MS)
            // Wall-clock time, so samples passed to addSample must use the same clock, or the gap
            // and window checks compare mismatched times.
            state.onTick(System.currentTimeMillis())
        }
    }

    return state
}

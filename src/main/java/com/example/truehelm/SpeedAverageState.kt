package com.example.truehelm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Rolling average of displayed speed (knots) over the trailing minute.
 *
 * Feed samples with their wall-clock time. The average is only surfaced once
 * at least [AVERAGE_MIN_SPAN_MS] of real time has been retained; before that
 * [averageKnots] is null.
 */
class SpeedAverageState {
    private data class Sample(val timeMillis: Long, val knots: Float)

    private val samples = ArrayDeque<Sample>()

    var averageKnots: Float? by mutableStateOf(null)
        private set

    /** Append a sample stamped [nowMillis]; trims the window and recomputes. */
    fun addSample(knots: Float, nowMillis: Long) {
        // Discontinuity guard: if the time since the last retained sample exceeds
        // AVERAGE_MAX_GAP_MS, everything before this point is not a continuous span.
        // Restart the window from this fresh sample rather than averaging across the gap.
        val last = samples.lastOrNull()
        // Strict greater-than: a sample exactly 10_000 ms after the last one keeps the history,
        // while one at 10_001 ms restarts it.
        if (last != null && nowMillis - last.timeMillis > AVERAGE_MAX_GAP_MS) {
            samples.clear()
        }
        samples.addLast(Sample(nowMillis, knots))
        trimAndRecompute(nowMillis)
    }

    /** Called each tick: drop samples outside the window ending at [nowMillis]. */
    fun onTick(nowMillis: Long) {
        // If the stream has gone quiet for longer than the allowed gap with no new
        // sample to trigger addSample's guard, clear here so nothing is surfaced
        // until a fresh sample arrives.
        val last = samples.lastOrNull() ?: return
        if (nowMillis - last.timeMillis > AVERAGE_MAX_GAP_MS) {
            samples.clear()
            // Set directly because this path skips trimAndRecompute.
            averageKnots = null
            return
        }
        trimAndRecompute(nowMillis)
    }

    private fun trimAndRecompute(nowMillis: Long) {
        // Evict anything older than the window ending at nowMillis.
        while (samples.isNotEmpty() && nowMillis - samples.first().timeMillis > AVERAGE_WINDOW_MS) {
            // Evicting only from the front assumes timestamps never decrease between calls.
            samples.removeFirst()
        }

        // A single sample has no span, so at least two are needed. For example, samples at 0 and
        // 30_000 ms just reach the minimum.
        val span = if (samples.size >= 2) {
            samples.last().timeMillis - samples.first().timeMillis
        } else {
            0L
        }

        // Unweighted mean: each retained sample counts once, however unevenly samples are spaced
        // in time.
        averageKnots = if (span >= AVERAGE_MIN_SPAN_MS) {
            // Summed in Double to limit Float rounding over a minute of samples.
            var sum = 0.0
            for (s in samples) sum += s.knots
            sum.toFloat() / samples.size
        } else {
            null
        }
    }
}

package com.example.truehelm

import kotlin.math.abs

/**
 * Sustained-contradiction rule for whether the heel readout is plausible right now.
 * A sample counts as plausible when the acceleration along the screen normal is below
 * 6.0 m/s^2. The state only switches after contrary samples have lasted continuously:
 * 5s to become loggable, 3s to stop being loggable.
 */
class HeelPlausibility {
    private var contrarySinceMillis: Long? = null
    private var loggable: Boolean = false

    fun update(screenNormalMps2: Float, nowMillis: Long): Boolean {
        // The comparison is strict, so exactly 6.0 m/s^2 counts as implausible.
        val samplePlausible = abs(screenNormalMps2) < UPRIGHT_MAX_SCREEN_NORMAL_MPS2
        if (samplePlausible == loggable) {
            // current state agrees with what the last acceleration sample demands: nothing
            // to contradict, so the counter resets
            contrarySinceMillis = null
            return loggable
        }

        // this acceleration sample demands a different state than the current one: start
        // (or continue) counting how long this continuous run of contrary evidence has lasted
        val start = contrarySinceMillis ?: nowMillis.also { contrarySinceMillis = it }
        // Example: while not loggable, plausible samples at 0, 1000, ..., 5000 ms switch it on at
        // 5000. One implausible sample in between restarts the count.
        val required = if (loggable) SETTLE_TO_SILENCE_MS else SETTLE_TO_LOGGING_MS
        if (nowMillis - start >= required) {
            loggable = samplePlausible
            contrarySinceMillis = null
        }
        return loggable
    }
}

package com.example.truehelm

/** Where the current target speed comes from. */
enum class TargetSpeedSource {
    MANUAL,
    MEASURED,
    /**
     * Uses FALLBACK_TARGET_SPEED_KNOTS when neither a manual nor a measured speed exists.
     */
    FALLBACK,
}

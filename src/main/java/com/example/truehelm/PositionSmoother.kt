package com.example.truehelm

import kotlin.math.hypot

/**
 * Exponential smoothing of the boat position for display.
 *
 * The raw GPS fix jitters; left untouched, the boat icon visibly twitches.
 * This filter damps that while barely lagging a real turn. Pure logic, no Android dependencies.
 *
 * The smoothing factor adapts to speed: the faster the boat moves, the more a new fix is trusted.
 */
class PositionSmoother {

    private var smoothed: GeoPoint? = null

    /** Forget the history (e.g. when tracking stops and starts again). */
    fun reset() {
        smoothed = null
    }

    fun update(fix: GeoPoint, speedMetersPerSecond: Double): GeoPoint {
        val previous = smoothed
        // The first fix after construction or reset passes through unchanged and seeds the filter.
        if (previous == null) {
            smoothed = fix
            return fix
        }

        // A sudden jump of more than 40 m against the smoothed position is not treated as
        // movement to be smoothed — accept the new position directly.
        val delta = projectToLocalMeters(previous, fix)
        if (hypot(delta.east, delta.north) > SMOOTHING_SNAP_DISTANCE_METERS) {
            // The filter restarts from the new fix, so later updates smooth from there.
            smoothed = fix
            return fix
        }

        // alpha: 0.30 standing still … 0.85 at two or more metres per second.
        val alpha = when {
            // Linear between 0.5 and 2.0 m/s, meeting both end values: at 1.25 m/s alpha = 0.30 +
            // 0.75 / 1.5 * 0.55 = 0.575.
            speedMetersPerSecond >= SMOOTHING_FULL_SPEED_MPS -> SMOOTHING_ALPHA_MOVING
            speedMetersPerSecond <= SMOOTHING_STILL_SPEED_MPS -> SMOOTHING_ALPHA_STILL
            else -> SMOOTHING_ALPHA_STILL + (speedMetersPerSecond - SMOOTHING_STILL_SPEED_MPS) / 1.5 * 0.55
        }

        // Each result lies alpha of the way from the previous smoothed point to the fix, on
        // latitude and longitude alike.
        val result = GeoPoint(
            latitude = previous.latitude + (fix.latitude - previous.latitude) * alpha,
            longitude = previous.longitude + (fix.longitude - previous.longitude) * alpha,
        )
        smoothed = result
        return result
    }
}

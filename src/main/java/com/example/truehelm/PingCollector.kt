/*
 * Gathers GPS fixes for one ping round, tracking the top speed and largest accuracy value; build
 * hands the samples to averagePositions and those extremes to gradePing.
 */
package com.example.truehelm

/**
 * Accumulates live GPS fixes for one ping round.
 * Pure logic, no Android dependencies.
 */
class PingCollector {

    private val samples = mutableListOf<Pair<GeoPoint, Double?>>()
    /**
     * Starts at 0.0, so negative speeds never raise it.
     */
    private var fastestSpeed = 0.0
    private var worstAccuracy: Double? = null

    fun add(point: GeoPoint, accuracy: Double?, speed: Double) {
        samples += point to accuracy
        if (speed > fastestSpeed) fastestSpeed = speed
        // Null accuracies stay in samples but never set worstAccuracy.
        if (accuracy != null && (worstAccuracy == null || accuracy > worstAccuracy!!)) {
            worstAccuracy = accuracy
        }
    }

    fun build(nowMillis: Long): Ping? {
        val position = averagePositions(samples) ?: return null
        val quality = gradePing(fastestSpeed, worstAccuracy)
        return Ping(
            position,
            worstAccuracy,
            quality,
            nowMillis,
        )
    }
}

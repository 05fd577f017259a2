package com.example.truehelm

/**
 * Summary of a recorded session.
 */
data class SessionStats(
    val durationSeconds: Long,
    val distanceMeters: Double,
    val avgSpeedKnots: Double,
    val maxSpeedKnots: Double,
)

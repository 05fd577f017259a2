package com.example.truehelm

/**
 * One time-stamped navigation reading.
 */
data class NavSample(
    val timestampMs: Long,
    val headingDeg: Float,
    /** Course over ground, or null when not available. */
    val cogDeg: Float?,
    val sogKts: Float
)

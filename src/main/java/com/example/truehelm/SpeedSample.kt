/*
 * Holds one timestamped speed reading in metres per second, with an optional course.
 */
package com.example.truehelm

data class SpeedSample(
    val timestampMillis: Long,
    val speedMetersPerSecond: Double,
    val courseOverGround: Double?
)

package com.example.truehelm

/** A timestamped position on the recorded track. */
data class TrackPoint(
    val timestampMillis: Long,
    val latitude: Double,
    val longitude: Double,
)

/*
 * Holds one position fix with its optional accuracy, quality and time.
 */
package com.example.truehelm

data class Ping(
    val point: GeoPoint,
    val accuracyMeters: Double?,
    val quality: PingQuality,
    val timestampMillis: Long
)

package com.example.truehelm

/**
 * Heel angle paired with the elapsed-realtime timestamp of its sample.
 */
data class HeelReading(
    val degrees: Float,
    /** SystemClock.elapsedRealtime() of the underlying sample. */
    val atElapsedRealtimeMillis: Long
)

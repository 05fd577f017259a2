package com.example.truehelm

/**
 * Visible only in this file: one heel angle with its sample time.
 */
data class HeelSample(val timeMillis: Long, val degrees: Float)

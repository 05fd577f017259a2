package com.example.truehelm

/**
 * One heel angle with its sample time.
 */
data class HeelSample(val timeMillis: Long, val degrees: Float)

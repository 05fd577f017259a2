package com.example.truehelm

/** One true-wind-direction value of the shift tracker's history. */
data class TwdPoint(val timestampMs: Long, val twdDeg: Float)

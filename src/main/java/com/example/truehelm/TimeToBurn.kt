package com.example.truehelm

/** Time to burn before heading for the line. */
data class TimeToBurn(
    /** Seconds to burn. */
    val seconds: Double,
    /** Seconds needed to reach the line at the approach speed. */
    val approachSeconds: Double,
)

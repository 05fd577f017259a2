/*
 * Holds a line-bias result: angle, metre advantage and favoured end.
 */
package com.example.truehelm

data class BiasResult(
    val angleDegrees: Double,
    val advantageMeters: Double,
    val favouredEnd: LineEnd
)

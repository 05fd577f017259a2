/*
 * Bundles the shift readings into one immutable value whose defaults start at ACQUIRING status,
 * zero shift, unknown tack, null references and an empty history.
 */
package com.example.truehelm

/**
 * Equality compares every field.
 */
data class ShiftState(
    val status: ShiftStatus = ShiftStatus.ACQUIRING,
    val shiftDeg: Int = 0,
    val tack: Tack = Tack.UNKNOWN,
    val smoothedHeadingDeg: Float = 0f,
    val referencePortDeg: Float? = null,
    val referenceStbdDeg: Float? = null,
    val referencePortSource: ReferenceSource? = null,
    val referenceStbdSource: ReferenceSource? = null,
    val twdDeg: Float? = null,
    val twdMean10MinDeg: Float? = null,
    val tackAngleDeg: Float? = null,
    val compassSuspect: Boolean = false,
    val twdHistory: List<TwdPoint> = emptyList()
)

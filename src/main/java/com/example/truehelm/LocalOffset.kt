package com.example.truehelm

/**
 * A position projected onto a local east-north tangent plane, in meters.
 */
data class LocalOffset(val east: Double, val north: Double)

package com.example.ixdevan

/**
 * A position projected onto a local east-north tangent plane, in meters.
 */
internal data class LocalOffset(val east: Double, val north: Double)

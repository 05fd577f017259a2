package com.example.truehelm

/**
 * Horizontal distance from boat to line plane, plus which side.
 */
data class LineDistance(val meters: Double, val isBehindLine: Boolean?)

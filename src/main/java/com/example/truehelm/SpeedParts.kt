package com.example.truehelm

/**
 * Holds a speed string split into whole digits, separator and fractional digits.
 */
private data class SpeedParts(
    val whole: String,
    val separator: String,
    val fraction: String
)

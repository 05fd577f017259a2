package com.example.truehelm

/**
 * Where the heading readout's degrees come from: MAGNETIC is the sensor heading, COG the
 * GPS course over ground.
 */
enum class HeadingSource { MAGNETIC, COG }

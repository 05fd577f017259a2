/*
 * Groups tuning values for this package into one immutable object, each with a default, so a
 * caller can build it with no arguments.
 */
package com.example.truehelm

/**
 * A data class supplies equals and copy, so one setting is changed with copy(name = value) rather
 * than mutation.
 */
data class ShiftConfig(
    val smoothingWindowSec: Double = 20.0,
    val minSpeedKts: Double = 1.5,
    val maxTurnRateDegPerSec: Double = 3.0,
    val steadyHoldSec: Double = 8.0,
    val tackThresholdDeg: Double = 50.0,
    val tackWindowSec: Double = 8.0,
    val postTackBlankingSec: Double = 12.0,
    val referenceWindowSec: Double = 240.0,
    val deadBandDeg: Double = 4.0,
    val compassSuspectDeg: Double = 25.0,
    val compassSuspectHoldSec: Double = 60.0,
    val twdSampleIntervalSec: Double = 5.0,
    val twdHistorySpanSec: Double = 900.0,
    val twdMeanWindowSec: Double = 600.0,
    val tackAngleMinDeg: Double = 50.0,
    val tackAngleMaxDeg: Double = 130.0,
    val notUpwindHalfSectorDeg: Double = 100.0,
    val autoReferenceEnabled: Boolean = true,
)

/*
 * Exercises the start-line maths without Android: bias against the wind, distance and side of the
 * line, time to burn, ping grading, accuracy-weighted averaging and target-speed estimation. The
 * line runs due east from the pin to a committee end 0.003° away. south(m) places a point m metres
 * south of the middle of the line.
 */
package com.example.truehelm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.math.sin

class StartLineMathTest {
    private val pin = GeoPoint(54.0, 10.0)
    private val line = StartLine(pin, GeoPoint(54.0, 10.003))
    /**
     * 111,195 m per degree of latitude is 6,371 km × π/180.
     */
    private fun south(m: Double) = GeoPoint(54.0 - m / 111_195.0, 10.001)

    @Test
    fun biasSignAndFavouredEnd() {
        // Pin to committee points east, so a 0° wind is square to the line. A 10° wind gives +10°
        // and favours the committee, with length × sin 10° to gain. A 350° wind mirrors this
        // toward the pin.
        val veer = computeBias(line, 10.0)
        assertEquals(10.0, veer.angleDegrees, 1e-6)
        assertEquals(LineEnd.COMMITTEE, veer.favouredEnd)
        assertEquals(line.lengthMeters * sin(Math.toRadians(10.0)), veer.advantageMeters, 1e-6)
        val back = computeBias(line, 350.0)
        assertEquals(-10.0, back.angleDegrees, 1e-6)
        assertEquals(LineEnd.PIN, back.favouredEnd)
        assertEquals(veer.advantageMeters, back.advantageMeters, 1e-6)
    }

    @Test
    fun distanceAndSideOfLine() {
        // With the wind from 0°, the south side is behind the line.
        val behind = computeDistanceToLine(line, south(100.0), 0.0)
        assertEquals(100.0, behind.meters, 0.01)
        assertEquals(true, behind.isBehindLine)
        assertEquals(false, computeDistanceToLine(line, south(-30.0), 0.0).isBehindLine)
        // Swapping the ends does not change the side, so the side follows the wind, not the line's
        // direction.
        assertEquals(true, computeDistanceToLine(StartLine(line.committee, pin), south(100.0), 0.0).isBehindLine)
        // With the wind from 180°, the south side becomes the course side.
        assertEquals(false, computeDistanceToLine(line, south(100.0), 180.0).isBehindLine)
        // With no wind given, the side is unknown (null).
        assertNull(computeDistanceToLine(line, south(100.0)).isBehindLine)
    }

    @Test
    fun timeToBurn() {
        // The 50 is stretched by 1/cos 40° to 65.3, divided by 3.0 to give 21.8 s, and the fifth
        // argument adds 3 s, for 24.8 s. That leaves 35.2 s of the 60 to burn.
        val t = computeTimeToBurn(60, 50.0, 3.0, 40.0, 3.0)!!
        assertEquals(50.0 / Math.cos(Math.toRadians(40.0)) / 3.0 + 3.0, t.approachSeconds, 1e-9)
        assertEquals(60 - t.approachSeconds, t.seconds, 1e-9)
        // An angle of 89° is treated as 80°, so the 1/cos factor stays near 5.8.
        assertEquals(50.0 / Math.cos(Math.toRadians(80.0)) / 3.0, computeTimeToBurn(60, 50.0, 3.0, 89.0)!!.approachSeconds, 1e-9)
        // At 0.05, no time can be given.
        assertNull(computeTimeToBurn(60, 50.0, 0.05))
    }

    @Test
    fun gradePingTakesTheWorseOfSpeedAndAccuracy() {
        // Both arguments are graded and the worse grade wins. The first is MARGINAL at 2.0 and
        // POOR at 2.1. The second is GOOD at 6, MARGINAL at 12 and POOR at 12.1. A null for either
        // counts as MARGINAL.
        assertEquals(PingQuality.GOOD, gradePing(1.0, 6.0))
        assertEquals(PingQuality.MARGINAL, gradePing(2.0, 3.0))
        assertEquals(PingQuality.MARGINAL, gradePing(0.0, 12.0))
        assertEquals(PingQuality.POOR, gradePing(2.1, 3.0))
        assertEquals(PingQuality.POOR, gradePing(1.5, 12.1))
        assertEquals(PingQuality.MARGINAL, gradePing(null, 3.0))
        assertEquals(PingQuality.MARGINAL, gradePing(0.0, null))
    }

    @Test
    fun averagePositionsWeighsByInverseSquaredAccuracy() {
        assertNull(averagePositions(emptyList()))
        // 0.5 m counts as 1 m (weight 1), none as 10 m (weight 0.01)
        val avg = averagePositions(listOf(GeoPoint(0.0, 0.0) to 0.5, GeoPoint(0.0, 101.0) to null))!!
        // Longitude = (0 × 1 + 101 × 0.01) / 1.01 = 1.0.
        assertEquals(1.0, avg.longitude, 1e-9)
        assertEquals(1.5, averagePositions(listOf(GeoPoint(0.0, 1.0) to 2.0, GeoPoint(0.0, 2.0) to 2.0))!!.longitude, 1e-9)
    }

    @Test
    fun estimateTargetSpeedWindows() {
        fun run(from: Int, to: Int, speed: Double, cog: Double? = 45.0) =
            (from..to).map { SpeedSample(it * 1000L, speed, cog) }
        // Samples 0 to 4 span only 4 s and give nothing; 0 to 5 spans 5 s and gives a speed.
        assertNull(estimateTargetSpeed(run(0, 4, 3.0)))
        assertEquals(3.0, estimateTargetSpeed(run(0, 5, 3.0))!!, 1e-9)
        // The later, slower 25 s run does not pull the 3.0 down.
        assertEquals(3.0, estimateTargetSpeed(run(0, 5, 3.0) + run(6, 30, 1.0))!!, 1e-9)
        val mixed = run(0, 5, 2.0) + run(0, 5, 5.0, 90.0)
        // The two runs overlap in time but differ in COG. With 0.0 passed, only the COG-45 run
        // counts and gives 2.0. Without it, both count: (2 + 5) / 2 = 3.5.
        assertEquals(2.0, estimateTargetSpeed(mixed, 0.0)!!, 1e-9)
        assertEquals(3.5, estimateTargetSpeed(mixed)!!, 1e-9)
        // At 0.4 the speed is too slow to estimate.
        assertNull(estimateTargetSpeed(run(0, 5, 0.4)))
    }
}

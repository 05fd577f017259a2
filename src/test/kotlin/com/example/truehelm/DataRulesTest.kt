/*
 * Unit tests for SpeedAverageState and HeelPlausibility, driven with explicit millisecond
 * timestamps.
 */
package com.example.truehelm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DataRulesTest {
    @Test
    fun averageNeeds30SecondsAndKeepsTheTrailingMinute() {
        val s = SpeedAverageState()
        listOf(4f, 6f, 8f).forEachIndexed { i, kn -> s.addSample(kn, i * 10_000L) }
        assertNull(s.averageKnots)
        s.addSample(10f, 30_000)
        // The samples now span 30 s: (4 + 6 + 8 + 10) / 4 = 7.
        assertEquals(7f, s.averageKnots!!, 0.001f)
        listOf(12f, 14f, 16f, 18f).forEachIndexed { i, kn -> s.addSample(kn, 40_000L + i * 10_000) }
        // At 70 s the 0 s sample has left the minute: (6 + 8 + … + 18) / 7 = 84 / 7 = 12.
        assertEquals(12f, s.averageKnots!!, 0.001f)
        s.onTick(80_000)
        // A tick at 80 s also drops the 10 s sample: 78 / 6 = 13.
        assertEquals(13f, s.averageKnots!!, 0.001f)
    }

    @Test
    fun aGapOverTenSecondsRestartsTheAverage() {
        val s = SpeedAverageState()
        s.onTick(5_000)
        listOf(0L, 10_000L, 20_000L, 30_000L).forEach { s.addSample(5f, it) }
        assertEquals(5f, s.averageKnots!!, 0.001f)
        // This sample comes 10 001 ms after the previous one, so the average restarts.
        s.addSample(9f, 40_001)
        assertNull(s.averageKnots)
        listOf(50_001L, 60_001L, 70_001L).forEach { s.addSample(9f, it) }
        assertEquals(9f, s.averageKnots!!, 0.001f)
        s.onTick(80_001)
        assertEquals(9f, s.averageKnots!!, 0.001f)
        // 10 001 ms after the last sample the average clears; 10 000 ms exactly still kept it.
        s.onTick(80_002)
        assertNull(s.averageKnots)
    }

    @Test
    fun heelBecomesLoggableAfter5sPlausibleAndStopsAfter3sImplausible() {
        val p = HeelPlausibility()
        assertFalse(p.update(1f, 0))
        assertFalse(p.update(9f, 1_000))
        assertFalse(p.update(-5.9f, 2_000))
        assertFalse(p.update(1f, 6_999))
        // The 9° at 1 s broke the run, so the 5 s count starts at the plausible -5.9° at 2 s.
        assertTrue(p.update(1f, 7_000))
        assertTrue(p.update(6f, 8_000))
        assertTrue(p.update(0f, 10_000))
        assertTrue(p.update(-7f, 10_500))
        assertTrue(p.update(7f, 13_499))
        // The implausible -7° at 10.5 s started a 3 s count that ends at 13.5 s.
        assertFalse(p.update(7f, 13_500))
    }
}

/*
 * Checks the logbook path from CSV text to session figures. parseLogbookCsv turns lines into
 * LogbookFix rows, orderedFixes sorts them by time, and sessionStats reduces them to duration,
 * distance and average and maximum speed. Every fix sits at t0 plus whole or nearly whole seconds,
 * so each expected value can be traced by hand.
 */
package com.example.truehelm

import kotlin.math.PI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionStatsTest {
    /**
     * Epoch milliseconds that the first CSV timestamp must parse to; the later rows are whole
     * seconds after it.
     */
    private val t0 = 1_700_000_000_000L

    @Test
    fun parseFindsColumnsByHeaderAndDropsBadRows() {
        // Headers are padded and in mixed case, and the columns come in any order, so columns are
        // found by name. Two rows survive at 0 s and 1 s, and one more at 6 s. The blank line,
        // month 13, a latitude of x, a NaN latitude and the short row are dropped. An empty or NaN
        // sog_kn keeps the row with a null speed.
        val csv = """
             Lat , TIMESTAMP ,sog_kn,lon

            54.1,2023-11-14T22:13:20Z,5.5,10.2
            54.2,2023-11-14T22:13:21Z,,10.3
            54.3,2023-13-14T22:13:22Z,1,10.3
            x,2023-11-14T22:13:23Z,1,10.3
            NaN,2023-11-14T22:13:24Z,1,10.3
            54.4,2023-11-14T22:13:25Z
            54.5,2023-11-14T22:13:26Z,NaN,10.4
        """.trimIndent()
        assertEquals(
            listOf(LogbookFix(t0, 54.1, 10.2, 5.5), LogbookFix(t0 + 1_000, 54.2, 10.3, null), LogbookFix(t0 + 6_000, 54.5, 10.4, null)),
            parseLogbookCsv(csv.lineSequence()),
        )
        // With no sog_kn column, rows still parse and the speed is null.
        assertEquals(listOf(LogbookFix(t0, 1.0, 2.0, null)), parseLogbookCsv(sequenceOf("timestamp,lat,lon", "2023-11-14T22:13:20Z,1,2")))
        // With no lon column, no row is kept.
        assertEquals(emptyList<LogbookFix>(), parseLogbookCsv(sequenceOf("timestamp,lat,sog_kn", "2023-11-14T22:13:20Z,1,2")))
    }

    @Test
    fun orderedFixesSortsAndKeepsFirstOfEqualTimes() {
        fun f(s: Int, lat: Double) = LogbookFix(t0 + s * 1_000L, lat, 0.0, null)
        // The two fixes at second 1 share a time, so only the first one seen (lat 1.0) stays, even
        // though it was not first in the input.
        assertEquals(listOf(f(1, 1.0), f(2, 0.0), f(3, 0.0)), orderedFixes(listOf(f(3, 0.0), f(1, 1.0), f(2, 0.0), f(1, 2.0))))
    }

    @Test
    fun statsCapAt60KnotsForwardFillAndSmooth() {
        // One fix, or two at the same instant, give no statistics.
        assertNull(sessionStats(listOf(LogbookFix(t0, 54.0, 10.0, 5.0))))
        assertNull(sessionStats(List(2) { LogbookFix(t0, 54.0, 10.0, 5.0) }))

        val sogs = listOf(70.0, 4.0, 100.0, 60.5, 10.0)
        // The timestamps are 0, 1, 2, 3 and 4.999 s, because i / 4 is 1 only for the last fix. The
        // duration therefore truncates to 4 s. Every fix is at the same spot, so the distance is
        // 0.
        val still = sessionStats(sogs.mapIndexed { i, s -> LogbookFix(t0 + i * 1_000L + i / 4 * 999, 54.0, 10.0, s) })!!
        assertEquals(4L, still.durationSeconds)
        assertEquals(0.0, still.distanceMeters, 1e-9)
        assertEquals((8 / 3.0 + 3 + 4.4 + 5.5 + 6) / 5, still.avgSpeedKnots, 1e-9)
        assertEquals(6.0, still.maxSpeedKnots, 1e-9)

        // Arc length of 0.01° of latitude on a 6,371 km sphere, about 1,112 m.
        val leg = 6_371_000 * 0.01 * PI / 180
        // There is no SOG here, so speed comes from the positions. The first leg takes 100 s
        // (about 21.6 kn). The second leg takes 10 s (about 216 kn), which is over the 60-knot
        // cap. Only the first leg's speed appears in the expected average and maximum.
        val moved = sessionStats(listOf(0 to 54.0, 100 to 54.01, 110 to 54.02).map { (s, lat) -> LogbookFix(t0 + s * 1_000L, lat, 10.0, null) })!!
        assertEquals(2 * leg, moved.distanceMeters, 1e-6)
        assertEquals(leg / 100 * 1.94384 * 2 / 3, moved.avgSpeedKnots, 1e-9)
        assertEquals(leg / 100 * 1.94384 * 2 / 3, moved.maxSpeedKnots, 1e-9)
    }
}

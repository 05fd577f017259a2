/*
 * Tests ShiftTracker by feeding it NavSamples at 4 Hz from one clock shared by all calls in a
 * test. refs() builds a tracker with 1-second smoothing and sets the references from 9 s at the
 * port heading and 30 s at the starboard heading. Each test then sails on and reads the resulting
 * ShiftState.
 */
package com.example.truehelm

import com.example.truehelm.ShiftStatus.ACQUIRING
import com.example.truehelm.ShiftStatus.HEADED
import com.example.truehelm.ShiftStatus.LIFTED
import com.example.truehelm.ShiftStatus.STEADY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ShiftTrackerTest {
    /**
     * Sample time in ms. It only grows within a test, since sail adds 250 ms per sample and
     * nothing resets it.
     */
    private var t = 0L

    private fun ShiftTracker.sail(deg: Float, sec: Double, sog: Float = 5f, cog: Float? = null): ShiftState {
        // sec × 4 samples, 250 ms apart, so 0.25 s means exactly one sample.
        repeat((sec * 4).toInt()) { t += 250; addSample(NavSample(t, deg, cog, sog)) }
        return state
    }

    private fun refs(port: Float = 45f, stbd: Float = 315f) = ShiftTracker(ShiftConfig(smoothingWindowSec = 1.0)).apply {
        sail(port, 9.0); setReference(Tack.PORT); sail(stbd, 30.0); setReference(Tack.STARBOARD)
    }

    private fun ShiftState.show() = Triple(status, shiftDeg, tack)

    @Test
    fun steadyHoldNeedsSpeedAndTackBlanks() {
        val tr = refs()
        assertEquals(Triple(STEADY, 0, Tack.STARBOARD), tr.sail(315f, 0.25).show())
        // Speed 1.4 is too slow and drops back to ACQUIRING.
        assertEquals(ACQUIRING, tr.sail(315f, 1.0, sog = 1.4f).status)
        assertEquals(ACQUIRING, tr.sail(315f, 8.0, sog = 1.5f).status)
        // At 1.5, 8 s of samples are not enough; STEADY returns on the next sample, after 8.25 s.
        assertEquals(STEADY, tr.sail(315f, 0.25, sog = 1.5f).status)
        // A tack to 45° blanks the display for 19 s. STEADY on PORT follows within another 1.5 s.
        assertEquals(ACQUIRING, tr.sail(45f, 19.0).status)
        assertEquals(Triple(STEADY, 0, Tack.PORT), tr.sail(45f, 1.5).show())
    }

    @Test
    fun deadBandAndSignOnEachTack() {
        val tr = refs()
        // On the 315° starboard reference, 4° off stays inside the dead band and 5° counts. A
        // larger heading reads as lifted on starboard.
        assertEquals(Triple(STEADY, 0, Tack.STARBOARD), tr.sail(319f, 2.0).show())
        assertEquals(Triple(LIFTED, 5, Tack.STARBOARD), tr.sail(320f, 2.0).show())
        assertEquals(Triple(HEADED, -10, Tack.STARBOARD), tr.sail(305f, 12.0).show())
        // On port the sign flips: 50° against the 45° reference is headed, and 39° is lifted by 6.
        assertEquals(Triple(HEADED, -5, Tack.PORT), tr.sail(50f, 25.0).show())
        assertEquals(Triple(LIFTED, 6, Tack.PORT), tr.sail(39f, 12.0).show())
    }

    @Test
    fun twdOnlyForTackAnglesFrom50To130() {
        // With port at 45°, starboard 355° gives a 50° tack angle and a wind halfway across north
        // at 20°. Starboard 275° gives 130° and a wind of 340°.
        assertEquals(20f, refs(stbd = 355f).state.twdDeg!!, 0.01f)
        assertEquals(340f, refs(stbd = 275f).state.twdDeg!!, 0.01f)
        // 49° and 131° fall outside 50 to 130, so there is no wind and no tack angle.
        for (stbd in listOf(356f, 274f)) {
            val s = refs(stbd = stbd).state
            assertNull(s.twdDeg)
            assertNull(s.tackAngleDeg)
        }
    }

    @Test
    fun twdHistoryOnePointPerIntervalAndTenMinuteMeanAcrossNorth() {
        val tr = refs()
        tr.sail(315f, 300.0)
        // Points start when the starboard reference was set, at 39 s, and then come every 5 s for
        // the next 300 s.
        assertEquals((39_000L..339_000L step 5_000).toList(), tr.state.twdHistory.map(TwdPoint::timestampMs))
        // A new port reference of 25° with starboard at 315° moves the wind to 350°.
        tr.sail(25f, 2.0); tr.setReference(Tack.PORT)
        val s = tr.sail(25f, 300.0)
        assertEquals(350f, s.twdDeg!!, 0.01f)
        // At t = 641 s the window starts at 41 s. It holds 60 old points at 0° and 60 new ones at
        // 350°. Their mean crosses north to 355°, not 175°.
        assertEquals(120, s.twdHistory.count { it.timestampMs >= t - 600_000 })
        assertEquals(355f, s.twdMean10MinDeg!!, 0.01f)
    }

    @Test
    fun compassSuspectAfterAMinuteOfCogMismatch() {
        val tr = refs()
        // COG 345° is 30° off the 315° heading. After 241 samples the compass is not yet suspect;
        // one more sample flags it. A 20° gap at 335° clears the flag at once.
        assertFalse(tr.sail(315f, 60.25, cog = 345f).compassSuspect)
        assertTrue(tr.sail(315f, 0.25, cog = 345f).compassSuspect)
        assertFalse(tr.sail(315f, 0.25, cog = 335f).compassSuspect)
    }

    @Test
    fun circularMedianAndMeanAcrossNorth() {
        // The mean is compared through angleDelta, so a result of either 0 or 360 passes.
        assertEquals(0f, angleDelta(0f, circularMean(listOf(350f, 10f))), 0.01f)
        assertEquals(355f, circularMedian(listOf(350f, 355f, 10f)), 0.01f)
        // The delta is signed: from 350° to 10° is +20°.
        assertEquals(20f, angleDelta(350f, 10f))
    }
}

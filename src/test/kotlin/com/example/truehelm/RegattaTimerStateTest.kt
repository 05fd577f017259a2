/*
 * Tests RegattaTimerState against a controllable clock. The lambda reads now, at moves now and
 * ticks, and seen snapshots the five observable counters in a fixed order.
 */
package com.example.truehelm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RegattaTimerStateTest {
    private var now = 0L
    private fun timer(minutes: Int) = RegattaTimerState(minutes) { now }
    private fun RegattaTimerState.at(ms: Long) = apply { now = ms; tick() }
    private fun RegattaTimerState.seen() = listOf(remainingSeconds, signalTick, lastSignalMark, secondBeepTick, phase)

    @Test
    fun marksAndFinalSecondsFireOnceThenFinished() {
        val t = timer(5)
        t.start()
        // Starting at 0 gives 300 s left and counts the first signal, at the 300 s mark.
        assertEquals(listOf(300, 1, 300, 0, TimerPhase.RUNNING), t.at(0).seen())
        // Two ticks past the 240 mark count it once: signalTick goes to 2, not 3.
        assertEquals(listOf(240, 2, 240, 0, TimerPhase.RUNNING), t.at(60_000).at(60_400).seen())
        // Jumping to 280 s fires the 60 s mark once and the first final-seconds beep at 20 s left.
        assertEquals(listOf(20, 3, 60, 1, TimerPhase.RUNNING), t.at(280_000).at(280_100).seen())
        assertEquals(listOf(19, 3, 60, 2, TimerPhase.RUNNING), t.at(281_000).seen())
        // A tick far past the end clamps to 0, counts the start signal and finishes.
        assertEquals(listOf(0, 4, 0, 2, TimerPhase.FINISHED), t.at(999_000).seen())
        t.reset()
        t.start()
        // After reset and start at 999 s, counters keep rising: the restart's 300 mark is tick 5
        // and the 240 mark is tick 6.
        assertEquals(listOf(240, 6, 240, 2, TimerPhase.RUNNING), t.at(1_059_000).seen())
        // Moving the clock before the start shows at most the full 300 s and fires no signal.
        assertEquals(listOf(300, 6), t.at(900_000).seen().take(2))
    }

    @Test
    fun pausedSyncAndResumeIntoPassedMark() {
        val t = timer(5)
        t.start()
        t.at(50_000).pause()
        assertNull(t.startSignalAtMillis)
        // Paused at 50 s, the remaining 250 s do not change at 90 s.
        assertEquals(250, t.at(90_000).remainingSeconds)
        t.syncToNextMinute()
        t.start()
        assertEquals(listOf(240, 2, 240, 0, TimerPhase.RUNNING), t.at(90_500).seen())
        // The sync cut 250 s to 240 s; starting at 90 000 ms puts the signal at 90 000 + 240 000.
        assertEquals(330_000L, t.startSignalAtMillis)
        assertEquals(listOf(60, 3, 60), t.at(270_000).seen().take(3))
        t.at(275_000).syncToNextMinute()
        // With 55 s left, syncing drops to the minute below, 0, and finishes.
        assertEquals(listOf(0, 4, 0, 0, TimerPhase.FINISHED), t.at(275_000).seen())
    }

    @Test
    fun durationClampedAndFixedOutsideIdle() {
        // Durations are clamped to 1..10 minutes.
        assertEquals(listOf(1, 10), listOf(timer(0).durationMinutes, timer(15).durationMinutes))
        val t = timer(10)
        t.changeDuration(1)
        assertEquals(600, t.remainingSeconds)
        t.changeDuration(-12)
        // -12 from 10 clamps to 1 minute.
        assertEquals(60, t.remainingSeconds)
        t.syncToNextMinute()
        t.start()
        t.changeDuration(3)
        t.syncToNextMinute()
        // Once running, changeDuration is ignored and the duration stays 1 minute.
        assertEquals(listOf(1, 60), listOf(t.durationMinutes, t.at(0).remainingSeconds))
    }
}

/*
 * Runs the timer tab through full app launches. The first test covers "+", start, pause and reset.
 * It shows that LogbookService.startSignalAtMillis is set only while the countdown runs, and that
 * the duration survives a relaunch. The second test seeds a one-minute duration and lets it
 * expire. It checks for red digits, the tone sequence and the return of the data view.
 */
package com.example.truehelm

import android.content.Context
import android.media.ToneGenerator.TONE_PROP_BEEP
import android.media.ToneGenerator.TONE_PROP_BEEP2
import org.jetbrains.skia.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class TimerTabTest {
    @Test
    fun plusStartPauseResetAndDurationKeptOnRestart() {
        val (_, screen) = Screen.launchApp()
        screen.tap("TIMER")
        screen.tap("+")
        screen.tap("START")
        // One "+" from the starting duration gives six minutes. The start signal must lie 360 s
        // ahead, within 300 ms.
        assertEquals(360_000.0, (LogbookService.startSignalAtMillis!! - ShadowSystem.currentTimeMillis()).toDouble(), 300.0)
        screen.idle(3_000)
        assertTrue(screen.has("PAUSE") && screen.has("05:57"))
        screen.tap("PAUSE")
        screen.idle(2_000)
        // While paused, the time holds at 05:57 and no start signal is set.
        assertTrue(screen.has("START") && screen.has("05:57"))
        assertNull(LogbookService.startSignalAtMillis)
        screen.tap("START")
        assertTrue(LogbookService.startSignalAtMillis != null)
        screen.tap("RESET")
        // Reset goes back to the full 06:00, and the next launch shows the same duration.
        assertTrue(screen.has("START") && screen.has("06:00"))
        assertNull(LogbookService.startSignalAtMillis)

        val (_, again) = Screen.launchApp()
        again.tap("TIMER")
        assertTrue(again.has("06:00"))
    }

    @Test
    fun finishedTurnsRedPlaysTonesAndReturnsToData() {
        RuntimeEnvironment.getApplication().getSharedPreferences("regatta_timer", Context.MODE_PRIVATE)
            .edit().putInt("duration_minutes", 1).commit()
        val (activity, screen) = Screen.launchApp()
        screen.tap("TIMER")
        screen.tap("START")
        screen.idle(61_000)
        // Finds the node whose semantics hold the 00:00 text and takes its bounds on screen.
        val digits = screen.nodes().first { it.config.toString().contains("[00:00]") }.boundsInRoot
        val bmp = Bitmap.makeFromImage(activity.composeHost!!.render())
        // Counts pixels of exactly 0xFFE63946 inside those bounds. More than 1,000 means the
        // digits are drawn in that red.
        val red = (digits.left.toInt() until digits.right.toInt()).sumOf { x ->
            (digits.top.toInt() until digits.bottom.toInt()).count { bmp.getColor(x, it) == 0xFFE63946.toInt() }
        }
        assertTrue(red > 1000)
        val tones = ShadowToneGenerator.getPlayedTones().map { it.type() to it.duration().toMillis() }
        // Expected: one 300 ms beep, then 21 beeps of 120 ms, then a 700 ms BEEP2.
        assertEquals(listOf(TONE_PROP_BEEP to 300L) + List(21) { TONE_PROP_BEEP to 120L } + (TONE_PROP_BEEP2 to 700L), tones)
        screen.idle(800)
        assertFalse(screen.has("SOG"))
        // SOG is still hidden 800 ms later and back within 1.3 s.
        screen.idle(500)
        assertTrue(screen.has("SOG"))
        // The field is static, so it is cleared here to keep it from carrying into other tests.
        LogbookService.startSignalAtMillis = null
    }
}

/*
 * Drives the shift-tracking screen on a tall Robolectric display. A mutable CompassReading
 * supplies the headings, and one simulated 3 m/s GPS fix supplies the speed. The test taps the
 * reference buttons and reads on-screen texts. Finally it rebuilds ShiftTrackerState from the
 * shift_tracking preferences to see what the screen saved.
 */
package com.example.truehelm

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.mutableStateOf
import de.ixdevan.compass.CompassReading
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ShiftScreenTest {
    @Test
    fun manualReferencesOnBothTacksGiveTwdAndShift() {
        // Held in Compose state so that each new reading set by steer recomposes the hosted
        // screen.
        val reading = mutableStateOf(CompassReading(magneticHeadingDeg = 45f, measuredFieldUt = 50f))
        val (activity, screen) = Screen.host { ShiftTrackingScreen(rememberShiftTrackerState(), reading.value) }
        assertTrue(screen.has("ACQUIRING +0°"))

        shadowOf(activity.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { speed = 3f })
        // Sets the heading, then advances fake time, by default 30 s.
        fun steer(deg: Float, ms: Long = 30_000) {
            reading.value = CompassReading(magneticHeadingDeg = deg, measuredFieldUt = 50f)
            screen.idle(ms)
        }
        // This follows refs() in ShiftTrackerTest: 9 s at 45° marks the port reference and 30 s at
        // 315° marks starboard. The 90° tack angle puts the wind at 0°.
        steer(45f, 9_000)
        screen.tap("SET PORT")
        steer(315f)
        screen.tap("SET STBD")
        screen.idle(500)
        assertTrue(screen.has("STEADY +0°") && screen.has("STARBOARD"))
        // The value is the text that directly follows the label.
        assertEquals("0°", screen.texts().let { it[it.indexOf("TWD") + 1] })
        assertEquals("0°", screen.texts().let { it[it.indexOf("TWD 10 MIN") + 1] })

        // On starboard with a 315° reference, 325° reads as a 10° lift.
        steer(325f)
        assertTrue(screen.has("LIFTED +10°"))
        // Going back to 45° brings the boat onto port. Then 55°, 10° off the port reference, reads
        // as headed.
        steer(45f)
        steer(55f)
        assertTrue(screen.has("HEADED -10°") && screen.has("PORT"))

        // Expects "+" to leave a 25 s smoothing window. Tapping the label reading AUTO REF ON
        // leaves auto reference off in the saved state.
        screen.tap("+")
        screen.tap("AUTO REF ON")
        val saved = ShiftTrackerState(activity.getSharedPreferences("shift_tracking", Context.MODE_PRIVATE))
        assertEquals(25.0, saved.smoothingWindowSec, 0.0)
        assertFalse(saved.autoReferenceEnabled)
    }
}

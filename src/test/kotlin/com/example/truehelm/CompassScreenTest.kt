/*
 * Checks that CompassScreen redraws from a state-backed reading: first heading, cardinal name,
 * north reference, COG and their difference; then a too-slow COG placeholder; then low sensor
 * accuracy, which replaces the heading with a calibration prompt.
 */
package com.example.truehelm

import android.hardware.SensorManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.ixdevan.compass.CogQuality
import de.ixdevan.compass.CogUnavailable
import de.ixdevan.compass.CompassReading
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompassScreenTest {
    @Test
    fun showsHeadingCogDifferenceAndCalibrationPrompt() {
        val good = CompassReading(magneticHeadingDeg = 350f, accuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH,
            trueNorth = true, cogDeg = 10f, cogUnavailable = null, cogQuality = CogQuality.GOOD)
        // A state holder, so each reassignment below recomposes once the looper is idled.
        var reading by mutableStateOf(good)
        val (_, screen) = Screen.host { CompassScreen(reading) }
        // The difference across north is 20° (350° to 10°), not 340°.
        assertTrue(listOf("350°", "N", "true north", "10°", "Difference 20°").all(screen::has))

        reading = good.copy(cogDeg = null, cogUnavailable = CogUnavailable.TOO_SLOW)
        screen.idle(100)
        assertTrue(screen.has("--") && screen.has("too slow") && screen.hasPart("reason=TOO_SLOW"))

        reading = good.copy(accuracy = SensorManager.SENSOR_STATUS_ACCURACY_LOW)
        screen.idle(100)
        assertTrue(screen.has("Calibrate compass") && screen.has("10°"))
        // Low accuracy hides the heading and the difference, but COG 10° stays visible.
        assertFalse(screen.has("350°") || screen.hasPart("Difference"))
    }
}

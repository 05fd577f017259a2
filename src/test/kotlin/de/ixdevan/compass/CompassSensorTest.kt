/*
 * Tests CompassSensor from three sides. The first is why COG is unavailable, given the permission
 * level and the last fix. The second is the heading built from Robolectric accelerometer and
 * magnetometer events, with declination and start/stop. The third is how CompassReading.quality
 * combines sensor accuracy, measured against expected field strength, and availability.
 */
package de.ixdevan.compass

import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_HIGH as HIGH
import android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_LOW as LOW
import android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM as MEDIUM
import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class CompassSensorTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Only the given fields are set, so an omitted bearing, bearing accuracy or speed stays absent
     * on the Location.
     */
    private fun fix(bearing: Float? = null, accuracy: Float? = null, speed: Float? = null) = Location("gps").apply {
        bearing?.let { this.bearing = it }
        accuracy?.let { bearingAccuracyDegrees = it }
        speed?.let { this.speed = it }
    }

    @Test
    fun cogReasonsAreCheckedInEnumOrder() {
        val sensor = CompassSensor(app)
        // Sets the permission level first, then the fix, and returns the reason in the resulting
        // reading.
        fun reason(access: LocationAccess, location: Location?): CogUnavailable? {
            sensor.locationAccess = access
            sensor.updateFromLocation(location)
            return sensor.reading.value.cogUnavailable
        }
        val good = fix(200f, 10f, 3f)
        // The reasons are checked in order. Permission comes before the fix, so even a good fix
        // reports NO_PERMISSION or COARSE_ONLY. After that come a missing fix, a missing bearing,
        // a bearing accuracy of 60° (45° passes), a missing speed, and a speed of 0.5 (3 passes).
        assertEquals(CogUnavailable.NO_PERMISSION, reason(LocationAccess.DENIED, good))
        assertEquals(CogUnavailable.COARSE_ONLY, reason(LocationAccess.COARSE_ONLY, good))
        assertEquals(CogUnavailable.NO_FIX, reason(LocationAccess.FINE, null))
        assertEquals(CogUnavailable.NO_BEARING, reason(LocationAccess.FINE, fix(accuracy = 60f)))
        assertEquals(CogUnavailable.BEARING_INACCURATE, reason(LocationAccess.FINE, fix(200f, 60f)))
        assertEquals(CogUnavailable.NO_SPEED, reason(LocationAccess.FINE, fix(200f, 45f)))
        assertEquals(CogUnavailable.TOO_SLOW, reason(LocationAccess.FINE, fix(200f, 10f, 0.5f)))
        // While COG is unavailable, no COG value is kept.
        assertEquals(null, sensor.reading.value.cogDeg)

        assertEquals(null, reason(LocationAccess.FINE, good))
        // copy(isAvailable = true) takes availability out of the comparison, since no heading
        // sensors are running here.
        assertEquals(CompassReading(cogDeg = 200f, sogMs = 3f, cogUnavailable = null, cogQuality = CogQuality.GOOD,
            cogAccuracyDeg = 10f, diagBearingAccuracyDeg = 10f), sensor.reading.value.copy(isAvailable = true))
        // A bearing accuracy of 16°, or none at all, lowers the quality to DEGRADED; 10° is GOOD.
        reason(LocationAccess.FINE, fix(200f, 16f, 3f))
        assertEquals(CogQuality.DEGRADED, sensor.reading.value.cogQuality)
        reason(LocationAccess.FINE, fix(200f, speed = 3f))
        assertEquals(CogQuality.DEGRADED, sensor.reading.value.cogQuality)
    }

    @Test
    fun headingFromSensorsPlusDeclinationIsTrueNorth() {
        // With no sensors registered, the reading is not available.
        assertFalse(CompassSensor(app).reading.value.isAvailable)
        val manager = shadowOf(app.getSystemService(SensorManager::class.java))
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(manager::addSensor)
        val mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD).also(manager::addSensor)
        val sensor = CompassSensor(app)
        sensor.start()
        fun send(s: Sensor, vararg v: Float) = manager.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(s).setValues(v).setAccuracy(HIGH).setTimestamp(1).build(), s)
        // Gravity lies straight along z, so the device is flat.
        send(accel, 0f, 0f, 9.81f)
        // The field has magnitude √(3.473² + 19.696² + 40²) = √2000 ≈ 44.72 µT. Its horizontal
        // part lies 10° off the y axis and reads as 350°.
        send(mag, 3.473f, 19.696f, -40f)
        val r = sensor.reading.value
        assertEquals(350f, r.magneticHeadingDeg, 0.1f)
        assertEquals(44.72f, r.measuredFieldUt!!, 0.01f)
        assertTrue(r.isAvailable && !r.trueNorth && r.accuracy == HIGH)

        // Declination is added to the heading: 350 + 15 wraps to 5, and 350 − 20 gives 330. The
        // heading is then flagged as true north.
        sensor.declinationDeg = 15f
        assertEquals(5f, sensor.reading.value.magneticHeadingDeg, 0.1f)
        assertTrue(sensor.reading.value.trueNorth)
        sensor.declinationDeg = -20f
        assertEquals(330f, sensor.reading.value.magneticHeadingDeg, 0.1f)
        // The measured 44.72 µT is close to the expected 45 µT, which gives GOOD.
        sensor.expectedFieldStrengthUt = 45f
        assertEquals(CompassQuality.GOOD, sensor.reading.value.quality)

        sensor.stop()
        // After stop, this event would otherwise change the heading, so the 330° staying put shows
        // the listener is gone.
        send(mag, -20f, 0f, -40f)
        assertEquals(330f, sensor.reading.value.magneticHeadingDeg, 0.1f)
        assertEquals("N", cardinalName(350f))
        // Only a plausible range is checked for the computed field strength.
        assertTrue(expectedFieldStrengthUt(47.0, -60.0, 1_750_000_000_000) in 40f..65f)
    }

    @Test
    fun readingQuality() {
        fun q(accuracy: Int, measured: Float? = 45f, expected: Float? = 45f, available: Boolean = true) =
            CompassReading(accuracy = accuracy, measuredFieldUt = measured, expectedFieldUt = expected, isAvailable = available).quality
        assertEquals(CompassQuality.GOOD, q(HIGH))
        // Against an expected 45, a measured 60 degrades the reading and 56 does not. With no
        // expected value, or an expected value of 0, the field is not held against it.
        assertEquals(CompassQuality.DEGRADED, q(HIGH, measured = 60f))
        assertEquals(CompassQuality.GOOD, q(HIGH, measured = 56f))
        assertEquals(CompassQuality.GOOD, q(HIGH, measured = 90f, expected = null))
        assertEquals(CompassQuality.GOOD, q(HIGH, expected = 0f))
        assertEquals(CompassQuality.UNUSABLE, q(HIGH, available = false))
        // MEDIUM accuracy degrades the reading. LOW and UNRELIABLE, like an unavailable sensor,
        // make it unusable.
        assertEquals(CompassQuality.DEGRADED, q(MEDIUM))
        assertEquals(CompassQuality.UNUSABLE, q(LOW))
        assertEquals(CompassQuality.UNUSABLE, q(SensorManager.SENSOR_STATUS_UNRELIABLE))
    }
}

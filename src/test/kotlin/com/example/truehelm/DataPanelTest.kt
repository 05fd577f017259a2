/*
 * Drives MainActivity under Robolectric from start to finish. It covers the location permission
 * prompt and grant, shadow sensor events for heading and heel, and simulated GPS updates for
 * speed, the trailing average and COG, including the too-slow case.
 */
package com.example.truehelm

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
class DataPanelTest {
    @Test
    fun dataPanelShowsSpeedHeadingCogAndHeelFromGpsAndSensors() {
        val app = RuntimeEnvironment.getApplication()
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sensors::addSensor)
        val mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD).also(sensors::addSensor)
        // Events carry accuracy 3, SensorManager's high-accuracy status, and the current
        // elapsed-realtime stamp.
        fun send(sensor: Sensor, vararg v: Float) = sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(v).setAccuracy(3)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // 2 100 ms of fake time runs past the splash, the same wait as Screen.launchApp.
        val screen = Screen { activity.composeHost!! }.apply { idle(2_100) }
        assertTrue(screen.has("Location permission required") && screen.has("Grant location permission"))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Both results are 0 (PERMISSION_GRANTED); the pause and resume cycle comes before the
        // prompt is checked again.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        controller.pause().resume()
        screen.idle(100)
        assertFalse(screen.has("Location permission required"))
        assertTrue(screen.has("COG") && screen.has("--") && screen.has("WAITING FOR GPS"))

        // Gravity straight along z with this magnetic vector gives a raw heading of 90°, shown
        // before any location sets a declination.
        send(accel, 0f, 0f, 9.81f)
        send(mag, -20f, 0f, -40f)
        screen.tap("COG")
        assertTrue(screen.has("HEADING") && screen.has("90"))

        val gps = shadowOf(activity.getSystemService(LocationManager::class.java))
        var lat = 47.0
        // Each call steps the latitude by 0.00005° so positions differ. Bearing 200° with 5°
        // accuracy passes every COG check as GOOD.
        fun fix(speed: Float) = gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            lat += 0.00005; latitude = lat; longitude = -60.0; time = ShadowSystem.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            this.speed = speed; bearing = 200f; bearingAccuracyDegrees = 5f; speedAccuracyMetersPerSecond = 0.5f
        })
        fix(4f)
        screen.idle(1_000)
        fix(6f)
        screen.idle(100)
        // 9.72 kn equals 5 m/s. The average stays "--" because the samples do not yet span 30 s.
        assertTrue(screen.has("9.72kn") && screen.has("AVG --"))
        repeat(30) { fix(5f); screen.idle(1_000) }
        assertTrue(screen.has("AVG 9.67"))
        val declination = GeomagneticField(47f, -60f, 0f, ShadowSystem.currentTimeMillis()).declination
        // Once a location is known, the shown heading becomes 90° plus the declination at 47° N,
        // 60° W, rounded.
        assertTrue(screen.has((90 + declination).roundToInt().toString()))

        screen.tap("HEADING")
        assertTrue(screen.has("COG") && screen.has("200"))
        // 0.3 m/s is below the 0.5 m/s COG minimum, so COG shows "--" with a speed hint.
        fix(0.3f)
        screen.idle(100)
        assertTrue(screen.has("--") && screen.has("NEEDS SPEED"))

        // atan(1.7 / 9.66) ≈ 9.98°, so about 10° of heel. 30 events 200 ms apart span 6 s, more
        // than the 5 s plausibility window.
        repeat(30) { send(accel, -1.7f, 9.66f, 0f); screen.idle(200) }
        assertTrue(screen.has("10"))
        assertEquals(10f, LogbookService.heelReading!!.degrees, 0.5f)
    }
}

/*
 * Runs LogbookService under Robolectric with simulated GPS updates. It checks the foreground
 * notification, the 1 s location request, the session file name and the exact CSV rows. It also
 * tests the helpers that gate heel by freshness and round the time to start.
 */
package com.example.truehelm

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class LogbookServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val t0 = 1_700_000_000_000L

    /**
     * heelReading and startSignalAtMillis live on the companion and outlast a test, so they are
     * cleared after each one.
     */
    @After
    fun reset() {
        LogbookService.heelReading = null
        LogbookService.startSignalAtMillis = null
    }

    private fun start(): ServiceController<LogbookService> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return Robolectric.buildService(LogbookService::class.java, Intent(app, LogbookService::class.java))
            .create().startCommand(0, 1)
    }

    /**
     * Only the optional fields passed are set. The elapsed time goes in as nanoseconds, and idling
     * the main looper delivers the update to the service.
     */
    private fun fix(time: Long, elapsedMs: Long, lat: Double = 54.1, sog: Float? = null, cog: Float? = null, acc: Float? = null) {
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            this.time = time
            elapsedRealtimeNanos = elapsedMs * 1_000_000
            latitude = lat; longitude = 10.5
            sog?.let { speed = it }; cog?.let { bearing = it }; acc?.let { accuracy = it }
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(l)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun sessionFile() = File(app.filesDir, "sessions/" + LogbookService.currentSessionName)

    @Test
    fun recordsOneRowPerFixAndStopClosesTheSession() {
        val service = start()
        val n = shadowOf(service.get()).lastForegroundNotification
        assertEquals("True Helm Logbook", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Recording", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(1000L, shadowOf(app.getSystemService(LocationManager::class.java))
            .getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)
        assertTrue(LogbookService.isRunning)
        val file = sessionFile()
        assertTrue(file.name.matches(Regex("session_\\d{8}_\\d{4}\\.csv")))

        val e = SystemClock.elapsedRealtime()
        LogbookService.heelReading = HeelReading(-12.5f, e)
        LogbookService.startSignalAtMillis = t0 + 65_000
        // Row 1: 5 m/s is 9.72 kn. The start signal lies 64 900 ms after the row's time, so it is
        // 65 s. The heel reading shares its elapsed time, so it is logged.
        fix(t0 + 100, e, 54.123456, 5f, 123.4f, 3.5f)
        LogbookService.startSignalAtMillis = null
        // 2 001 ms after the heel reading, the heel is left blank. The unset speed, bearing and
        // accuracy stay empty, and t0 + 1 900 ms falls in second :21.
        fix(t0 + 1_900, e + 2_001)
        service.destroy()
        // Sent after destroy, this update adds no row.
        fix(t0 + 3_000, e + 4_000)

        assertFalse(LogbookService.isRunning)
        assertNull(LogbookService.currentSessionName)
        assertEquals(
            listOf(
                "timestamp,lat,lon,sog_kn,cog_deg,heel_deg,gps_accuracy_m,time_to_start_s",
                "2023-11-14T22:13:20Z,54.123456,10.500000,9.72,123.4,-12.5,3.5,65",
                "2023-11-14T22:13:21Z,54.100000,10.500000,,,,,",
            ),
            file.readLines(),
        )
    }

    @Test
    fun writerKeepsOneRowPerLaterSecond() {
        val service = start()
        val file = sessionFile()
        val e = SystemClock.elapsedRealtime()
        // The 900 ms update shares the first update's second, and the -1 000 ms update is earlier,
        // so only latitudes 1 and 4 are written.
        listOf(t0 + 100, t0 + 900, t0 - 1_000, t0 + 1_000).forEachIndexed { i, t -> fix(t, e + i * 1_000L, i + 1.0) }
        service.destroy()
        assertEquals(listOf("lat", "1.000000", "4.000000"), file.readLines().map { it.split(',')[1] })
    }

    @Test
    fun heelOnlyWithinTwoSecondsAndTimeToStartRounded() {
        val r = HeelReading(7f, 10_000)
        // Heel counts when the query lies within 2 000 ms of the reading, both ends inclusive.
        assertEquals(7f, loggableHeelDegrees(r, 8_000))
        assertEquals(7f, loggableHeelDegrees(r, 12_000))
        assertNull(loggableHeelDegrees(r, 7_999))
        assertNull(loggableHeelDegrees(r, 12_001))
        assertNull(loggableHeelDegrees(null, 10_000))
        assertEquals(65L, timeToStartSeconds(t0 + 65_000, t0 + 100))
        // -2.6 s rounds to the nearest whole second, -3; 64.9 s above becomes 65.
        assertEquals(-3L, timeToStartSeconds(t0, t0 + 2_600))
        assertEquals(0L, timeToStartSeconds(t0, t0))
        assertNull(timeToStartSeconds(null, t0))
    }
}

/*
 * Runs the start screen end to end. It seeds a manual target speed of 5 kn, enables GPS and
 * network, and hosts StartScreen with a timer captured from the composition. It then pings both
 * line ends, sets the wind twice from the compass, puts the boat behind and then over the line,
 * and runs the countdown past zero. Finally it reloads StartLineState from start_computer. The
 * second test round-trips StartLineState through the same preferences directly.
 */
package com.example.truehelm

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import de.ixdevan.compass.CompassReading
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class StartScreenTest {
    @Test
    fun pingsWindDistanceAndBurnOnScreenAndPersisted() {
        // Assigned during composition, so the test can drive the same timer the screen shows.
        lateinit var timer: RegattaTimerState
        val reading = mutableStateOf(CompassReading(magneticHeadingDeg = 10f, trueNorth = true))
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        val app = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the value is in place before the screen first reads it.
        app.getSharedPreferences("start_computer", Context.MODE_PRIVATE).edit().putFloat("manual_target_speed", 5f).commit()
        providers.forEach { shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(it, true) }
        val (activity, screen) = Screen.host {
            timer = rememberRegattaTimerState()
            StartScreen(rememberStartLineState(), timer, reading.value, null)
        }
        val lm = shadowOf(activity.getSystemService(LocationManager::class.java))
        for (p in providers) {
            // Each enabled provider must have exactly one 1 s location request.
            assertEquals(1000L, lm.getLocationRequests(p).single().intervalMillis)
        }
        // Each fix has 3 m accuracy and the current elapsed-realtime stamp. Then one second of
        // fake time passes.
        fun fix(p: GeoPoint) {
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = p.latitude; longitude = p.longitude; accuracy = 3f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            screen.idle(1000)
        }
        val pin = GeoPoint(54.0, 10.0)
        val committee = GeoPoint(54.0, 10.003)
        fix(pin)
        screen.tap("PING PIN")
        assertTrue(screen.has("PINGING…"))
        // Two seconds let the pin ping finish before the boat moves to the committee end.
        screen.idle(2000)
        fix(committee)
        screen.tap("PING COMMITTEE")
        screen.idle(2000)
        val line = StartLine(pin, committee)
        // 0.003° of longitude at 54°N is about 196 m, shown to the whole metre.
        assertTrue(screen.has("%.0f m".format(line.lengthMeters)))

        // SET WIND takes the current 10° true heading, which favours the committee by 10°.
        screen.tap("SET WIND")
        val bias = computeBias(line, 10.0)
        assertEquals(LineEnd.COMMITTEE, bias.favouredEnd)
        assertTrue(screen.has("COMMITTEE 10° +%.0f m".format(bias.advantageMeters)))
        // A new heading of 345° moves the favour to the pin by 15°.
        reading.value = CompassReading(magneticHeadingDeg = 345f, trueNorth = true)
        screen.idle(100)
        screen.tap("SET WIND")
        assertTrue(screen.has("PIN 15° +%.0f m".format(computeBias(line, 345.0).advantageMeters)))

        // 100 m south of the line, then 60 m north of it
        fix(GeoPoint(54.0 - 100 / 111_195.0, 10.0015))
        // The screen expects 246 s to burn and uses the seeded 5.0 kn manual speed.
        assertTrue(screen.has("100 m BEHIND"))
        assertTrue(screen.has("246 s") && screen.has("5.0 kn MANUAL"))
        // Taking four minutes off the duration removes 240 s from the 246 s to burn, leaving 6 s.
        timer.changeDuration(-4)
        screen.idle(100)
        assertTrue(screen.has("6 s"))
        fix(GeoPoint(54.0 + 60 / 111_195.0, 10.0015))
        assertTrue(screen.has("60 m OVER") && screen.has("27 s"))
        timer.start()
        // Once the countdown has run 61 s, the screen shows a 4.5 kn fallback. The reloaded state
        // below has no manual speed.
        screen.idle(61_000)
        assertTrue(screen.has("4.5 kn FALLBACK"))

        val restored = StartLineState(activity.getSharedPreferences("start_computer", Context.MODE_PRIVATE))
        assertEquals(pin.longitude, restored.line!!.pin.longitude, 1e-9)
        assertEquals(committee.longitude, restored.line!!.committee.longitude, 1e-9)
        assertEquals(null, restored.manualTargetSpeedKnots)
        // Only the last wind set, 345°, is kept.
        assertEquals(345.0, restored.trueWindDirection!!, 1e-9)
    }

    @Test
    fun stateRestoresWhatWasSetAndGuardsOddValues() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("start_computer", Context.MODE_PRIVATE)
        val a = StartLineState(prefs)
        assertEquals(null, a.trueWindDirection)
        // The long-fraction latitude must come back equal, so pings survive storage at full
        // precision.
        a.setPing(LineEnd.PIN, Ping(GeoPoint(54.000123456789012, 10.0), null, PingQuality.POOR, 7L))
        a.setPing(LineEnd.COMMITTEE, Ping(GeoPoint(54.0, 10.0003), 4.0, PingQuality.GOOD, 8L))
        // A wind of -10° reads back as 350°, and a tack angle of 70° reads back as 60°.
        a.setWindDirection(-10.0)
        a.setTackAngle(70.0)
        a.setBoatLength(7.5)
        a.toggleAdvantageUnit()
        a.setManualTargetSpeed(6.0)
        val b = StartLineState(prefs)
        assertEquals(a.pinPing, b.pinPing)
        assertEquals(a.committeePing, b.committeePing)
        assertEquals(350.0, b.trueWindDirection!!, 1e-9)
        assertEquals(listOf(60.0, 7.5, 6.0), listOf(b.tackAngleDegrees, b.boatLengthMeters, b.manualTargetSpeedKnots))
        assertTrue(b.showBoatLengths)
        // 24 m line: no bias shown
        assertTrue(b.bias != null && !b.isBiasMeaningful)

        // An unknown quality name reads back as MARGINAL. Without a stored boat length,
        // boat-length units are not shown.
        prefs.edit().putString("pin_quality", "BAD").remove("boat_length").commit()
        val c = StartLineState(prefs)
        assertEquals(PingQuality.MARGINAL, c.pinPing!!.quality)
        assertEquals(false, c.showBoatLengths)
        c.clearLine()
        assertEquals(null, StartLineState(prefs).line)
    }
}

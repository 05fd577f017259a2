/*
 * Tests the track tab. The position marker follows fixes at a polling rate. START starts
 * LogbookService and grows a polyline, and STOP stops it and leaves one CSV under files/tracks. A
 * relaunch redraws that track and skips a half-written last line. START drops the restored track,
 * and the sessions view fills in after a read in the background.
 */
package com.example.truehelm

import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import java.io.File
import java.lang.reflect.Modifier
import java.util.IdentityHashMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackTabTest {
    // The MapView the AndroidView stand-in remembers, found in the scene's slot table.
    private fun mapIn(root: Any): MapView {
        // Breadth-first search over object fields. Visited objects are tracked by identity, so
        // cycles end and equal but distinct objects are still walked.
        val seen = IdentityHashMap<Any, Unit>()
        val queue = ArrayDeque(listOf(root))
        while (queue.isNotEmpty()) {
            val o = queue.removeFirst()
            if (o is MapView) return o
            // put returns the earlier value, which is non-null only when the object was already
            // visited.
            if (seen.put(o, Unit) != null) continue
            // Array elements are enqueued. Other objects have their non-static, non-primitive
            // fields enqueued, but only from classes and superclasses named androidx.*. Any other
            // object is checked only for being the MapView.
            if (o is Array<*>) o.filterNotNullTo(queue)
            else generateSequence(o.javaClass) { it.superclass }.takeWhile { it.name.startsWith("androidx.") }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !it.type.isPrimitive && !Modifier.isStatic(it.modifiers) }
                .forEach { f -> f.isAccessible = true; f.get(o)?.let(queue::add) }
        }
        error("no MapView")
    }

    private fun trackTab(): Triple<MainActivity, Screen, MapView> {
        val (activity, screen) = Screen.launchApp()
        screen.tap("TRACK")
        return Triple(activity, screen, mapIn(activity.composeHost!!))
    }

    /**
     * Overlay 0 is expected to be the track line and overlay 1 the position marker.
     */
    private fun MapView.line() = (overlays[0] as Polyline).actualPoints.map { it.latitude to it.longitude }

    @Test
    fun markerFollowsFixesStartRecordsStopEndsTrackRestoredSessionsOpen() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val (activity, screen, map) = trackTab()
        val gps = shadowOf(activity.getSystemService(LocationManager::class.java))
        fun fix(lat: Double, lon: Double) {
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon })
            screen.idle(100)
        }
        val marker = map.overlays[1] as Marker
        fix(54.1, 10.1)
        assertEquals(54.1, marker.position.latitude, 0.0)
        // The fix 11.1 s after the first one is not taken up. One second later a fix is.
        screen.idle(11_000) // next poll at 12 s
        fix(54.2, 10.2)
        assertEquals(54.1, marker.position.latitude, 0.0)
        screen.idle(1_000)
        fix(54.2, 10.2)
        assertEquals(54.2, marker.position.latitude, 0.0)

        screen.tap("START")
        val service = ComponentName(activity, LogbookService::class.java)
        assertEquals(service, app.nextStartedService.component)
        fix(54.3, 10.3)
        // While recording, fixes 5 s apart both join the line and move the marker.
        screen.idle(5_000)
        fix(54.4, 10.4)
        val track = listOf(54.3 to 10.3, 54.4 to 10.4)
        assertEquals(track, map.line())
        assertEquals(54.4, marker.position.latitude, 0.0)

        screen.tap("STOP")
        assertEquals(service, app.nextStoppedService.component)
        assertTrue(screen.has("START"))
        val csv = File(activity.filesDir, "tracks").listFiles()!!.single()
        // Each row holds the latitude in column 1 and the longitude in column 2.
        assertEquals(track, csv.readLines().map { it.split(",").let { p -> p[1].toDouble() to p[2].toDouble() } })
        csv.appendText("123,54.5") // partly written line

        val (_, screen2, map2) = trackTab()
        // The track reads back the same, so the partial "123,54.5" row is skipped.
        assertEquals(track, map2.line())
        screen2.tap("START") // drops the restored track
        assertTrue(map2.line().isEmpty())
        screen2.tap("SESSIONS")
        // read on Dispatchers.IO
        repeat(500) { if (!screen2.hasPart("No recordings yet.")) { Thread.sleep(10); screen2.idle(16) } }
        assertTrue(screen2.hasPart("No recordings yet."))
    }
}

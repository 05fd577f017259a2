/*
 * Tests the session list from start to finish: the empty state, then CSV files in the sessions
 * directory listed with start, duration, distance and speed. It covers sharing through a chooser,
 * the analyze and show dialogs, and delete confirmation. It also checks how a running
 * LogbookService marks its own session and withholds delete, show and analysis until it stops.
 */
package com.example.truehelm

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionListTest {
    /**
     * Polls up to 250 times, idling the looper 20 ms and sleeping 20 ms of real time each round;
     * returns false if the state never appears.
     */
    private fun Screen.until(text: String, present: Boolean = true): Boolean {
        repeat(250) { if (hasPart(text) == present) return true; idle(20); Thread.sleep(20) }
        return false
    }

    @Test
    fun listShowsAnalyzesSharesAndDeletesRecordings() {
        val (activity, screen) = Screen.launchApp()
        screen.tap("TRACK")
        screen.tap("SESSIONS")
        assertTrue(screen.until("No recordings yet."))
        screen.tap("CLOSE")

        val t0 = 1_700_000_000_000L
        val dir = LogbookService.sessionsDirectory(activity)
        // The rows run 22:13:20 to 22:15:25, which is 2:05 min. Latitude rises 0.02°, which is
        // 1.2′, so 1.20 nm; the speeds 4, 6 and 8 kn average 6.00.
        val a = File(dir, "session_20231114_2213.csv").apply {
            writeText("timestamp,lat,lon,sog_kn,cog_deg,heel_deg,gps_accuracy_m,time_to_start_s\n" +
                "2023-11-14T22:13:20Z,54.000000,10.000000,4.00,,,,\n" +
                "2023-11-14T22:14:20Z,54.010000,10.000000,6.00,,,,\n" +
                "2023-11-14T22:15:25Z,54.020000,10.000000,8.00,,,,\n")
        }
        // A header-only file dated one day earlier, so it should list below the other.
        File(dir, "session_20231113_2213.csv").apply { writeText("timestamp,lat,lon\n"); setLastModified(t0 - 86_400_000) }
        val start = formatStart(t0)
        screen.tap("SESSIONS")
        assertTrue(screen.until(start))
        val texts = screen.texts()
        assertTrue(texts.indexOf(start) < texts.indexOf(formatStart(t0 - 86_400_000)))
        assertTrue(screen.has("2:05 min") && screen.has("1.20 nm") && texts.count { it == "6.00 kn" } == 2)
        // The four "--" belong to the header-only session, which has no rows to measure.
        assertEquals(4, texts.count { it == "--" })

        screen.tap("SHARE")
        val chooser = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream must hold exactly the bytes of the listed file.
        assertArrayEquals(a.readBytes(), activity.contentResolver.openInputStream(uri)!!.readBytes())

        screen.tap("ANALYZE")
        assertTrue(screen.until("SOG  8.0 kn"))
        assertTrue(screen.has("ANALYSIS") && screen.texts().count { it == "1.20 nm" } == 2)
        screen.tap("CLOSE")

        screen.tap("SESSIONS")
        assertTrue(screen.until(start))
        screen.tap("SHOW")
        assertTrue(screen.until("SHOW", present = false))
        assertTrue(screen.has(start) && screen.has("2:05 min") && screen.has("1.20 nm"))
        screen.tap("CLOSE")
        assertFalse(screen.has(start))

        screen.tap("SESSIONS")
        assertTrue(screen.until(start))
        screen.tap("DELETE")
        assertTrue(screen.has("Delete recording?"))
        // The list's button and the dialog's both read DELETE; the last one is the dialog's, so
        // events go straight to it instead of through tap.
        val confirm = screen.nodes().last { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") == "DELETE" }
        val scene = activity.composeHost!!.scene
        scene.sendPointerEvent(PointerEventType.Press, confirm.boundsInRoot.center, type = PointerType.Touch)
        scene.sendPointerEvent(PointerEventType.Release, confirm.boundsInRoot.center, type = PointerType.Touch)
        assertTrue(screen.until(start, present = false))
        assertFalse(a.exists())
        assertTrue(screen.has(formatStart(t0 - 86_400_000)))
        // The desktop scene that hosts the app drops the first gesture after a dialog closes; a
        // tap on plain text spends it.
        screen.tap(formatStart(t0 - 86_400_000))
        screen.tap("CLOSE")

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A live recording adds its own session file and locks the list.
        val service = Robolectric.buildService(LogbookService::class.java).create().startCommand(0, 1)
        screen.tap("SESSIONS")
        assertTrue(screen.until("Stop the recording to show or analyze"))
        assertTrue(screen.until(formatStart(t0 - 86_400_000)) && !screen.has("DELETE"))
        val live = formatStart(File(dir, LogbookService.currentSessionName!!).lastModified())
        // Pairs each text with the next one and keeps those followed by RECORDING; only the live
        // session may carry it.
        assertEquals(listOf(live), screen.texts().zipWithNext().filter { it.second == "RECORDING" }.map { it.first })
        // While recording, these taps must not open the analysis; after the service stops, DELETE
        // returns and the notice disappears.
        screen.tap("SHOW")
        screen.tap("ANALYZE")
        service.destroy()
        screen.idle(500)
        assertTrue(screen.has("DELETE") && !screen.hasPart("Stop the recording") && !screen.has("ANALYSIS"))
    }
}

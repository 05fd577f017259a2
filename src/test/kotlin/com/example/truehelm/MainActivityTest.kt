/*
 * Checks MainActivity startup: the splash with the wordmark, then a tab bar with three tabs that
 * open their screens. Also checks keep-screen-on, the hidden navigation bar, and the osmdroid user
 * agent, cache paths and tile cache limits.
 */
package com.example.truehelm

import android.content.Context
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.config.Configuration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun splashThenTabBarAndTabsOpenTheirScreens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Screen { activity.composeHost!! }
        // At 1.5 s the splash is still up; by 2.1 s the tabs have replaced it.
        screen.idle(1_500)
        val splashImage = screen.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("True Helm") }
        assertTrue("splash shows the wordmark", splashImage)
        assertFalse(screen.has("DATA"))

        screen.idle(600)
        // The experimental tabs stay hidden.
        assertEquals(listOf("DATA", "TIMER", "TRACK"), screen.texts().filter { it in AppTab.entries.map(AppTab::label) })
        assertTrue(screen.has("SOG"))

        screen.tap("TIMER")
        assertTrue(screen.has("GPS SYNC") && screen.has("START"))
        screen.tap("TRACK")
        assertTrue(screen.has("SESSIONS"))
        screen.tap("DATA")
        assertTrue(screen.has("SOG"))
    }

    @Test
    fun onCreateKeepsScreenOnHidesNavigationBarAndConfiguresOsmdroid() {
        val (activity, _) = Screen.launchApp()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val controller = activity.window.insetsController!!
        // A zero navigation-bar bit in the requested visible types means the bar is hidden.
        assertEquals(0, controller.requestedVisibleTypes and WindowInsets.Type.navigationBars())
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.systemBarsBehavior)

        // The test searches the values of osmdroid's preferences, not specific keys.
        val prefs = activity.getSharedPreferences("osmdroid", Context.MODE_PRIVATE).all
        val base = "${activity.cacheDir}/osmdroid"
        assertTrue(prefs.values.contains("IxdeVan/1.0 (Android)"))
        assertTrue(prefs.values.contains(base))
        assertTrue(prefs.values.contains("$base/tiles"))
        val conf = Configuration.getInstance()
        // The tile cache may grow to 200 MiB and is trimmed back to 180 MiB.
        assertEquals(200L * 1024 * 1024, conf.tileFileSystemCacheMaxBytes)
        assertEquals(180L * 1024 * 1024, conf.tileFileSystemCacheTrimBytes)
    }
}

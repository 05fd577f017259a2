/*
 * A smoke run rather than a check. It builds MainActivity through its lifecycle on a phone-sized
 * Robolectric display, lets 2.5 s of fake time pass, prints the texts on screen, and encodes the
 * headless Compose scene as a PNG.
 */
package com.example.truehelm

import android.os.SystemClock
import java.io.File
import java.time.Instant
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Starts the app under Robolectric, prints the texts on screen and writes target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        // The app's clock runs on Robolectric's fake time; start it at the real time of day.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Screen { activity.composeHost!! }
        screen.idle(2_500)
        println("On screen: " + screen.texts())
        // Skia's encodeToData returns null when encoding fails, and the !! turns that into a
        // failed run.
        val png = activity.composeHost!!.render().encodeToData(EncodedImageFormat.PNG)!!.bytes
        File("target/screen.png").writeBytes(png)
        println("Screen written to target/screen.png")
    }
}

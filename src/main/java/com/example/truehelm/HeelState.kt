/*
 * Registers an accelerometer listener for as long as the composable stays in composition, turns
 * each sample into a screen-relative roll angle, smooths it and writes it to a HeelState for
 * display. The same sample's z component feeds HeelPlausibility, and only while it reports
 * loggable is a HeelReading published to LogbookService.heelReading, which is reset to null on
 * dispose.
 */
package com.example.truehelm

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.Surface
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Continuous contrary time HeelPlausibility needs before it starts, or stops, accepting samples.
 */
internal const val SETTLE_TO_LOGGING_MS = 5000L
internal const val SETTLE_TO_SILENCE_MS = 3000L
internal const val UPRIGHT_MAX_SCREEN_NORMAL_MPS2 = 6.0f

/**
 * Heel = roll measured from the phone's gravity vector via the
 * accelerometer. The displayed value is smoothed; a reading is passed to
 * the logbook only while [HeelPlausibility] accepts the screen-normal
 * component.
 */
@Composable
fun rememberHeelState(): HeelState {
    val state = remember { HeelState() }
    val context = LocalContext.current
    // Keyed on context, so a new context unregisters the old listener and registers a fresh one.
    DisposableEffect(context) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val plausibility = HeelPlausibility()
        // Exponential smoothing with a constant per-sample gain.
        val smoothing = 0.15f
        // Null until the first sample, so the first reading is shown as is rather than easing up
        // from zero.
        var smoothedDegrees: Float? = null
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val x = event.values[0]
                val y = event.values[1]
                val z = event.values[2]
                // Map device axes to screen-relative: x/y swap (and one
                // negates) when landscape.
                val (heelAxis, gravityAxis) = @Suppress("DEPRECATION") when (
                    windowManager.defaultDisplay.rotation
                ) {
                    Surface.ROTATION_90 -> y to -x
                    Surface.ROTATION_270 -> -y to x
                    Surface.ROTATION_180 -> x to -y
                    else -> -x to y
                }
                // The second atan2 argument is never negative, so the result stays within -90..90
                // degrees; heelAxis equal to sqrt(gravityAxis² + z²) gives 45.
                val degrees = Math.toDegrees(
                    atan2(
                        heelAxis.toDouble(),
                        sqrt((gravityAxis * gravityAxis + z * z).toDouble()),
                    ),
                ).toFloat()
                val previous = smoothedDegrees
                // With gain 0.15, a previous 10° and a new 20° give 10 + 10 × 0.15 = 11.5°.
                val smoothed =
                    if (previous == null) degrees
                    else previous + (degrees - previous) * smoothing
                smoothedDegrees = smoothed
                state.degrees = smoothed
                val nowMillis = SystemClock.elapsedRealtime()
                // z, the axis normal to the screen, is what the plausibility rule checks.
                val commitHeel = plausibility.update(z, nowMillis)
                LogbookService.heelReading =
                    // Only samples accepted by the plausibility check reach the logbook.
                    if (commitHeel) HeelReading(smoothed, nowMillis) else null
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
                // Accuracy not used for display-only heel reading.
            }
        }
        // Without an accelerometer nothing is registered, degrees stays 0 and no reading is ever
        // published.
        if (accelerometer != null) {
            sensorManager.registerListener(
                listener,
                accelerometer,
                SensorManager.SENSOR_DELAY_UI,
            )
        }
        onDispose {
            sensorManager.unregisterListener(listener)
            // Clears the reading so the logbook does not keep the last sample after the effect
            // ends.
            LogbookService.heelReading = null
        }
    }
    return state
}

class HeelState {
    /**
     * Backed by Compose state, so composables reading degrees recompose on each sample.
     */
    private val degreesState = mutableFloatStateOf(0f)
    var degrees: Float
        get() = degreesState.floatValue
        internal set(value) { degreesState.floatValue = value }
}

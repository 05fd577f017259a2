package com.example.truehelm

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/*  Manages the live ShiftTracker, persists tuning settings, and exposes Compose state.  */

private const val PREFS_NAME = "shift_tracking"

private const val KEY_SMOOTHING_WINDOW_SEC = "smoothing_window_sec"

private const val KEY_DEAD_BAND_DEG = "dead_band_deg"

private const val KEY_AUTO_REFERENCE = "auto_reference_enabled"

private const val SAMPLE_INTERVAL_MS = 250L

private const val KNOTS_PER_METER_PER_SECOND = 1.9438445

private val DEFAULT_CONFIG = ShiftConfig()

/**

 * Owns shift-tracking state: the live ShiftTracker, the latest sensor readings, and the
 * user-tunable settings. Persists settings across app restarts via SharedPreferences.
 */

class ShiftTrackerState(private val prefs: SharedPreferences) {



    /** Smoothing window length in seconds. */

    var smoothingWindowSec by mutableDoubleStateOf(DEFAULT_CONFIG.smoothingWindowSec)

        private set



    /** Dead-band in degrees applied by the tracker. */

    var deadBandDeg by mutableDoubleStateOf(DEFAULT_CONFIG.deadBandDeg)

        private set



    /** Whether the tracker seeds references automatically. */

    var autoReferenceEnabled by mutableStateOf(DEFAULT_CONFIG.autoReferenceEnabled)

        private set



    // Built from the default settings because property initializers run before init. The init
    // block replaces it once the stored settings are loaded.
    private var tracker = ShiftTracker(currentConfig())



    /** Recomputed result of the tracker; written each 4 Hz tick, on reference changes and on settings changes. */

    var shiftState by mutableStateOf(tracker.state)

        private set



    /** Location accuracy in meters, or null when unavailable. */

    var positionAccuracyMeters by mutableStateOf<Double?>(null)

        private set



    private var latestHeadingDeg = 0f

    private var hasLiveHeading = false

    private var latestCogDeg: Float? = null

    private var latestSogKts = 0f



    init {

        // Settings are stored as Float, so the Double values lose precision on a round trip.
        smoothingWindowSec = prefs.getFloat(KEY_SMOOTHING_WINDOW_SEC, DEFAULT_CONFIG.smoothingWindowSec.toFloat()).toDouble()

        deadBandDeg = prefs.getFloat(KEY_DEAD_BAND_DEG, DEFAULT_CONFIG.deadBandDeg.toFloat()).toDouble()

        autoReferenceEnabled = prefs.getBoolean(KEY_AUTO_REFERENCE, DEFAULT_CONFIG.autoReferenceEnabled)

        // Needed so the tracker uses the settings just loaded rather than the defaults.
        rebuildTracker()

    }



    private fun currentConfig(): ShiftConfig =

        ShiftConfig(

            smoothingWindowSec = smoothingWindowSec,

            deadBandDeg = deadBandDeg,

            autoReferenceEnabled = autoReferenceEnabled

        )



    /** Stores the latest compass heading and marks heading as live. */

    fun onHeading(headingDeg: Float) {

        latestHeadingDeg = headingDeg

        hasLiveHeading = true

    }



    /** Stores speed, course and accuracy from a location update. */

    fun onLocation(location: Location) {

        // Converts m/s to knots, e.g. 5 m/s × 1.9438445 ≈ 9.72 kn. With no speed it falls back to
        // 0.
        latestSogKts = if (location.hasSpeed()) (location.speed * KNOTS_PER_METER_PER_SECOND).toFloat() else 0f

        // Course is kept only above 0.5 m/s (about 0.97 kn), since Location.speed is in m/s. Below
        // that, or with no bearing, the course is null.
        latestCogDeg = if (location.hasBearing() && location.speed > 0.5f) location.bearing else null

        positionAccuracyMeters = if (location.hasAccuracy()) location.accuracy.toDouble() else null

    }



    /**

     * Samples the latest heading/COG/SOG, feeds the tracker, and republishes shift state.

     * Called on a fixed 4 Hz cadence.

     */

    fun tick(nowMillis: Long) {

        // Until the first compass reading arrives, no samples are fed. Otherwise the placeholder
        // heading of 0° would be recorded as real data.
        if (!hasLiveHeading) return

        tracker.addSample(

            NavSample(

                timestampMs = nowMillis,

                headingDeg = latestHeadingDeg,

                cogDeg = latestCogDeg,

                sogKts = latestSogKts

            )

        )

        shiftState = tracker.state

    }



    /** Seeds a tack's reference to the current smoothed heading. */

    fun setReference(tack: Tack) {

        tracker.setReference(tack)

        shiftState = tracker.state

    }



    /** Clears one tack's reference without touching the other. */

    fun resetReference(tack: Tack) {

        tracker.resetReference(tack)

        shiftState = tracker.state

    }



    /** Clears both references and rebuilds the tracker. */

    fun resetAllReferences() {

        tracker.resetReference(Tack.PORT)

        tracker.resetReference(Tack.STARBOARD)

        // The fresh tracker also drops all accumulated samples, not just the references.
        rebuildTracker()

    }



    /** Adjusts smoothing window length, persists it, and rebuilds the tracker. */

    fun changeSmoothingWindowSec(seconds: Double) {

        // Limits the window to 5–60 s, so 90 becomes 60.
        smoothingWindowSec = seconds.coerceIn(5.0, 60.0)

        prefs.edit().putFloat(KEY_SMOOTHING_WINDOW_SEC, smoothingWindowSec.toFloat()).apply()

        // Rebuilding discards sample history and both tack references, so any settings change
        // clears them.
        rebuildTracker()

    }



    /** Adjusts dead-band, persists it, and rebuilds the tracker. */

    fun changeDeadBandDeg(degrees: Double) {

        // Limits the dead-band to 1–10°, so 0.2 becomes 1.
        deadBandDeg = degrees.coerceIn(1.0, 10.0)

        prefs.edit().putFloat(KEY_DEAD_BAND_DEG, deadBandDeg.toFloat()).apply()

        rebuildTracker()

    }



    /** Toggles auto-reference mode, persists it, and rebuilds the tracker. */

    fun changeAutoReferenceEnabled(enabled: Boolean) {

        autoReferenceEnabled = enabled

        prefs.edit().putBoolean(KEY_AUTO_REFERENCE, enabled).apply()

        rebuildTracker()

    }



    private fun rebuildTracker() {

        tracker = ShiftTracker(currentConfig())

        shiftState = tracker.state

    }

}



/**

 * Remembers a [ShiftTrackerState] backed by SharedPreferences, stable across recompositions.

 */

@Composable

fun rememberShiftTrackerState(): ShiftTrackerState {

    val context = LocalContext.current

    return remember {

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        ShiftTrackerState(prefs)

    }

}



/**

 * Registers location listeners while [enabled] and removes them when the effect is disposed.

 * While [enabled], also ticks the tracker every [SAMPLE_INTERVAL_MS] milliseconds.

 */

@Composable

fun ShiftTrackerLocationEffect(

    state: ShiftTrackerState,

    enabled: Boolean

) {

    val context = LocalContext.current

    // Lets the listener and tick loop reach the newest state without restarting either effect.
    val currentState by rememberUpdatedState(state)



    DisposableEffect(context, enabled) {

        if (!enabled) return@DisposableEffect onDispose {}



        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val locationListener = LocationListener { location -> currentState.onLocation(location) }

        // Only providers enabled when the effect starts are used. If none are enabled, no location
        // updates arrive until the effect restarts.
        val locationProviders = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

            .filter { locationManager.isProviderEnabled(it) }

        // If a SecurityException is thrown, the remaining providers in the list are skipped.
        try {

            // Asks for updates at most every 1 s with no minimum distance. Both providers share
            // one listener, so the latest fix from either one wins.
            locationProviders.forEach { provider ->

                locationManager.requestLocationUpdates(provider, 1_000L, 0f, locationListener)

            }

        } catch (e: SecurityException) {

            // Location permission missing; no updates are received.

        }

        onDispose { locationManager.removeUpdates(locationListener) }

    }



    LaunchedEffect(enabled) {

        if (!enabled) return@LaunchedEffect

        // Ticks first, then waits, so the period is 250 ms plus the tick's own run time. The loop
        // stops when enabled changes or the effect leaves composition.
        while (isActive) {

            currentState.tick(System.currentTimeMillis())

            delay(SAMPLE_INTERVAL_MS)

        }

    }

}

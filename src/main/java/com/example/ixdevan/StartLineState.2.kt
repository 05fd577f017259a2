package com.example.ixdevan

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Extra seconds charged for accelerating up to speed. */
const val ACCELERATION_PENALTY_SECONDS = 3.0

/** Fixes older than this are flagged as stale. */
const val FIX_STALE_MS = 2_000L

/** Fixes older than this are treated as absent. */
const val FIX_VERY_STALE_MS = 10_000L

/** Wind readings older than this are treated as absent. */
const val WIND_STALE_MS = 5 * 60 * 1_000L

/** Target speed used when neither a manual nor a measured one is available. */
const val FALLBACK_TARGET_SPEED_KNOTS = 4.5

/**
 * Worked: 4.5 knots × 0.514444 ≈ 2.315 m/s.
 */
const val KNOTS_TO_METERS_PER_SECOND = 0.514444

/** How long a ping collects fixes before it is averaged. */
private const val PING_AVERAGE_WINDOW_MS = 2_000L

/**
 * Renaming this file name or any key below drops the values saved under the old name.
 */
private const val PREFS_NAME = "start_computer"

private const val KEY_BOAT_LENGTH = "boat_length"
private const val KEY_COMMITTEE_ACCURACY = "committee_accuracy"
private const val KEY_COMMITTEE_LAT = "committee_lat"
private const val KEY_COMMITTEE_LON = "committee_lon"
private const val KEY_COMMITTEE_QUALITY = "committee_quality"
private const val KEY_COMMITTEE_TIME = "committee_time"
private const val KEY_MANUAL_TARGET_SPEED = "manual_target_speed"
private const val KEY_PIN_ACCURACY = "pin_accuracy"
private const val KEY_PIN_LAT = "pin_lat"
private const val KEY_PIN_LON = "pin_lon"
private const val KEY_PIN_QUALITY = "pin_quality"
private const val KEY_PIN_TIME = "pin_time"
private const val KEY_SHOW_BOAT_LENGTHS = "show_boat_lengths"
private const val KEY_TACK_ANGLE = "tack_angle"
private const val KEY_WIND_DIRECTION = "wind_direction"
private const val KEY_WIND_TIME = "wind_time"

/** Creates a [StartLineState] backed by the app's start-computer preferences. */
@Composable
fun rememberStartLineState(): StartLineState {
    val context = LocalContext.current
    return remember {
        StartLineState(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
    }
}

/**
 * While [enabled], feeds GPS and network location fixes into [state].
 * A missing location permission is silently ignored.
 */
@Composable
fun StartLineLocationEffect(state: StartLineState, enabled: Boolean) {
    val context = LocalContext.current
    // Lets the listener reach the latest state without registering for location updates again.
    val currentState by rememberUpdatedState(state)
    DisposableEffect(context, enabled) {
        // DisposableEffect must return a disposal, so an empty one is given when disabled.
        if (!enabled) return@DisposableEffect onDispose {}
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListener { location -> currentState.onLocation(location) }
        // Providers that are switched off now are skipped and not checked again until context or
        // enabled changes.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.isProviderEnabled(it) }
        // Without location permission the request throws; providers registered before the throw
        // stay registered until dispose removes the listener.
        try {
            // At most one update per 1000 ms, with no minimum distance, so a stationary boat still
            // gets fixes.
            providers.forEach { provider ->
                locationManager.requestLocationUpdates(provider, 1000L, 0f, listener)
            }
        } catch (_: SecurityException) {
        }
        onDispose { locationManager.removeUpdates(listener) }
    }
}

/**
 * Runs a ping for [request]: averages the fixes that arrive within the ping window, falling
 * back to the latest single fix, and reports the result through [onPinged].
 */
@Composable
fun PingEffect(
    state: StartLineState,
    request: PingRequest?,
    onPinged: (LineEnd, Ping) -> Unit,
) {
    val currentOnPinged by rememberUpdatedState(onPinged)
    // A new request cancels a ping that is still running; a null request does nothing.
    LaunchedEffect(request) {
        val req = request ?: return@LaunchedEffect
        val collector = PingCollector()
        val deadline = System.currentTimeMillis() + PING_AVERAGE_WINDOW_MS
        var lastSeenFix = 0L
        while (isActive && System.currentTimeMillis() < deadline) {
            val position = state.position
            // Only add each fix once.
            if (position != null && state.lastFixMillis != lastSeenFix) {
                lastSeenFix = state.lastFixMillis
                collector.add(position, state.positionAccuracyMeters, state.speedMetersPerSecond)
            }
            // A 2 s window at 100 ms gives about 20 checks, each catching a fix within 100 ms.
            delay(100)
        }
        // If no fix arrived in the window, the latest position is graded on its own; with no
        // position at all, nothing is reported.
        val ping = collector.build(System.currentTimeMillis())
            ?: state.position?.let { position ->
                Ping(
                    position,
                    state.positionAccuracyMeters,
                    gradePing(state.speedMetersPerSecond, state.positionAccuracyMeters),
                    System.currentTimeMillis(),
                )
            }
        if (ping != null) {
            currentOnPinged(req.end, ping)
        }
    }
}

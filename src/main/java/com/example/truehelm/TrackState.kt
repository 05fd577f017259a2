/*
 * Tracks the device's location in a Compose screen and saves each tracking session to a CSV file.
 * rememberTrackState creates one TrackState, reloads the newest saved track once, and runs two
 * effects keyed on isTracking, so only one polling loop runs at a time. While tracking, GPS fixes
 * are appended to the state and buffered, then written in batches to a new file. While idle, GPS
 * or network fixes only update currentPosition. requestSingleLocationUpdate turns a single-update
 * listener into a suspend call that gives up after a timeout.
 */
package com.example.truehelm

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Samples location at a fixed interval and persists small batches of points.
 * GPS only while tracking; GPS or network when idle.
 */
private const val TRACKING_POLL_INTERVAL_MS = 5000L
private const val IDLE_POLL_INTERVAL_MS = 12000L
/**
 * Each loop cycle waits up to this long for a fix and then sleeps for the poll interval. While
 * tracking, samples are therefore 5 to 9.5 s apart.
 */
private const val LOCATION_TIMEOUT_MS = 4500L
/**
 * Since each cycle takes at least 5 s, six buffered points need at least 30 s. In steady tracking,
 * both flush triggers fire at about the same time.
 */
private const val FLUSH_POINT_COUNT = 6
private const val FLUSH_INTERVAL_MS = 30_000L

@Composable
fun rememberTrackState(): TrackState {
    // remember keeps the same TrackState across recompositions, so the effects below always read
    // and write one instance.
    val track = remember { TrackState() }
    val context = LocalContext.current

    LaunchedEffect(Unit) {
        // This runs only on first composition. Using restoreIfEmpty means points that tracking has
        // already added are not replaced by the saved track.
        loadLatestTrack(context)?.let { points ->
            track.restoreIfEmpty(points)
        }
    }

    // The effect restarts whenever isTracking flips. Switching it off cancels this loop, and the
    // finally block then writes the remaining points.
    LaunchedEffect(track.isTracking) {
        if (!track.isTracking) return@LaunchedEffect

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Each session gets its own file, named by its start time. The file exists on disk only
        // after the first append.
        val file = createTrackFile(context)
        val pendingPoints = mutableListOf<TrackPoint>()
        var lastFlushMs = System.currentTimeMillis()
        try {
            while (isActive) {
                // This returns null on timeout, when no provider is enabled, or when permission is
                // missing. The cycle then just moves on to the flush check and the delay.
                requestSingleLocationUpdate(locationManager, gpsOnly = true)?.let { location ->
                    val point = TrackPoint(
                        timestampMillis = System.currentTimeMillis(),
                        latitude = location.latitude,
                        longitude = location.longitude
                    )
                    track.addPoint(point)
                    pendingPoints.add(point)
                }

                val now = System.currentTimeMillis()
                val shouldFlush = pendingPoints.size >= FLUSH_POINT_COUNT ||
                    now - lastFlushMs >= FLUSH_INTERVAL_MS
                if (shouldFlush) {
                    if (pendingPoints.isNotEmpty()) {
                        appendTrackPoints(file, pendingPoints)
                        pendingPoints.clear()
                    }
                    // Resetting the timer even when nothing was written stops a stretch without
                    // fixes from triggering a flush check on every cycle.
                    lastFlushMs = now
                }

                delay(TRACKING_POLL_INTERVAL_MS)
            }
        } finally {
            // This also runs when the composable leaves composition. appendTrackPoints does not
            // suspend, so it still completes after cancellation.
            if (pendingPoints.isNotEmpty()) {
                appendTrackPoints(file, pendingPoints)
            }
        }
    }

    LaunchedEffect(track.isTracking) {
        if (track.isTracking) return@LaunchedEffect

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        while (isActive) {
            requestSingleLocationUpdate(locationManager, gpsOnly = false)?.let { location ->
                track.updateCurrentPosition(
                    TrackPoint(
                        timestampMillis = System.currentTimeMillis(),
                        latitude = location.latitude,
                        longitude = location.longitude
                    )
                )
            }
            delay(IDLE_POLL_INTERVAL_MS)
        }
    }

    return track
}

/** The live track and position that [rememberTrackState] samples, as Compose state. */
class TrackState {
    /**
     * A snapshot state list makes composables that read points recompose when points are added,
     * cleared or restored.
     */
    private val trackPoints = mutableStateListOf<TrackPoint>()

    /** Points of the current (or last restored) track, oldest first. */
    val points: List<TrackPoint> get() = trackPoints

    var currentPosition by mutableStateOf<TrackPoint?>(null)
        private set

    private val trackingState = mutableStateOf(false)

    /** Switching tracking on starts a new track, so the points of the previous one are dropped. */
    var isTracking: Boolean
        get() = trackingState.value
        set(value) {
            // Only the false-to-true transition clears the list. Setting true again while already
            // tracking keeps the current points.
            if (value && !trackingState.value) trackPoints.clear()
            trackingState.value = value
        }

    fun restoreIfEmpty(points: List<TrackPoint>) {
        if (trackPoints.isEmpty()) trackPoints.addAll(points)
    }

    fun addPoint(point: TrackPoint) {
        trackPoints.add(point)
        currentPosition = point
    }

    fun updateCurrentPosition(point: TrackPoint) {
        currentPosition = point
    }
}

private suspend fun requestSingleLocationUpdate(
    locationManager: LocationManager,
    gpsOnly: Boolean
): Location? = withTimeoutOrNull(LOCATION_TIMEOUT_MS) {
    suspendCancellableCoroutine<Location?> { continuation ->
        val providers = when {
            gpsOnly -> listOf(LocationManager.GPS_PROVIDER)
            else -> listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        }.filter { locationManager.isProviderEnabled(it) }

        if (providers.isEmpty()) {
            continuation.resume(null)
            return@suspendCancellableCoroutine
        }

        // The same listener is registered with every provider. The first fix removes it from all
        // of them, and the isActive check ignores any later fix.
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                locationManager.removeUpdates(this)
                if (continuation.isActive) {
                    continuation.resume(location)
                }
            }
        }

        try {
            providers.forEach { provider ->
                locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            }
        } catch (_: SecurityException) {
            // This is thrown when location permission is missing, and the caller then receives
            // null.
            if (continuation.isActive) continuation.resume(null)
        }

        // This fires on timeout as well, so the listener is not left registered after
        // withTimeoutOrNull gives up.
        continuation.invokeOnCancellation {
            locationManager.removeUpdates(listener)
        }
    }
}

/**
 * mkdirs creates the directory on first use and does nothing if it already exists.
 */
private fun tracksDir(context: Context): File = File(context.filesDir, "tracks").apply { mkdirs() }

private fun createTrackFile(context: Context): File {
    val stamp = System.currentTimeMillis()
    return File(tracksDir(context), "track_$stamp.csv")
}

private fun appendTrackPoints(file: File, points: List<TrackPoint>) {
    // Each point becomes one line of the form "timestamp,latitude,longitude", which is the format
    // loadLatestTrack parses.
    file.appendText(buildString {
        points.forEach { point ->
            append("${point.timestampMillis},${point.latitude},${point.longitude}\n")
        }
    })
}

private fun loadLatestTrack(context: Context): List<TrackPoint>? {
    // Appends update lastModified, so the most recently written session is chosen. If the
    // directory is empty, this returns null.
    val latest = tracksDir(context).listFiles()?.maxByOrNull { it.lastModified() } ?: return null
    val points = latest.readLines().mapNotNull { line ->
        val parts = line.split(",")
        // Malformed lines are skipped rather than failing the whole load.
        if (parts.size != 3) return@mapNotNull null
        val time = parts[0].toLongOrNull() ?: return@mapNotNull null
        val lat = parts[1].toDoubleOrNull() ?: return@mapNotNull null
        val lon = parts[2].toDoubleOrNull() ?: return@mapNotNull null
        TrackPoint(time, lat, lon)
    }
    // A file with no valid lines yields null, so no restore happens.
    return points.takeIf { it.isNotEmpty() }
}

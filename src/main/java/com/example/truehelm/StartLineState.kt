package com.example.truehelm

import android.content.Context
import android.content.SharedPreferences
import android.hardware.GeomagneticField
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Single source of truth for all screen-side state. Pings, wind and tunables are persisted
 * to SharedPreferences. All calculated values are exposed as getters computed live on access.
 */
class StartLineState(private val prefs: SharedPreferences) {

    // --- Inputs ---
    var pinPing by mutableStateOf<Ping?>(null); private set
    var committeePing by mutableStateOf<Ping?>(null); private set
    /** True wind "from" bearing in degrees. Null until first set. */
    var trueWindDirection by mutableStateOf<Double?>(null); private set
    /**
     * 0 means "never set", and windAgeMillis reports Long.MAX_VALUE for it.
     */
    var windSetAtMillis by mutableLongStateOf(0L); private set

    // --- Live position/motion from GPS ---
    var position by mutableStateOf<GeoPoint?>(null); private set
    var positionAccuracyMeters by mutableStateOf<Double?>(null); private set
    /**
     * 0 means "no fix yet", and fixAgeMillis reports Long.MAX_VALUE for it.
     */
    var lastFixMillis by mutableLongStateOf(0L); private set
    var speedMetersPerSecond by mutableDoubleStateOf(0.0); private set
    var courseOverGround by mutableStateOf<Double?>(null); private set

    // --- Live heading (display only, and wind capture) ---
    var headingDegrees by mutableDoubleStateOf(0.0); private set
    /** True when [headingDegrees] is already relative to true north; otherwise the
     * magnetic declination is added when capturing wind. */
    var headingIsTrueNorth by mutableStateOf(false); private set
    var magneticDeclination by mutableDoubleStateOf(0.0); private set

    // --- Tunables ---
    var tackAngleDegrees by mutableDoubleStateOf(DEFAULT_TACK_ANGLE_DEGREES); private set
    /** Boat length in meters, used to convert advantage distances into "boat lengths".
     * Null until set (see [setBoatLength]). */
    var boatLengthMeters by mutableStateOf<Double?>(null); private set
    /** User-entered target speed override (knots). Null means "use the estimate". */
    var manualTargetSpeedKnots by mutableStateOf<Double?>(null); private set
    /** Whether advantage is shown in boat lengths instead of meters. */
    var showBoatLengths by mutableStateOf(false); private set

    private val speedSamples = ArrayDeque<SpeedSample>()
    /** Auto-estimated target speed from recent speed samples. */
    private var measuredTargetSpeedMps by mutableStateOf<Double?>(null)
    private val positionSmoother = PositionSmoother()

    /**
     * restore() assigns the state properties, so this block must stay below their declarations.
     * Initializers placed after it would run later and overwrite the restored values.
     */
    init {
        restore()
    }

    // --- Derived values ---

    val line: StartLine? get() {
        // No line exists until both ends have been pinged.
        val pin = pinPing ?: return null
        val committee = committeePing ?: return null
        return StartLine(pin.point, committee.point)
    }

    val bias: BiasResult? get() {
        val line = line ?: return null
        val wind = trueWindDirection ?: return null
        return computeBias(line, wind)
    }

    val distanceToLine: LineDistance? get() {
        val line = line ?: return null
        val pos = position ?: return null
        return computeDistanceToLine(line, pos, trueWindDirection)
    }

    /**
     * Where the target speed currently comes from: a manual entry beats the
     * measured estimate, which beats the fallback.
     */
    val targetSpeedSource: TargetSpeedSource
        get() = when {
            manualTargetSpeedKnots != null -> TargetSpeedSource.MANUAL
            measuredTargetSpeedMps != null -> TargetSpeedSource.MEASURED
            else -> TargetSpeedSource.FALLBACK
        }

    /**
     * The fallback 2.314998 m/s is 4.5 knots × 0.514444, used only while there is neither a manual
     * entry nor a measured estimate.
     */
    val targetSpeedMetersPerSecond: Double
        get() = when {
            // Converts knots to m/s at 0.514444 per knot, so a manual 6 knots gives about 3.087
            // m/s.
            manualTargetSpeedKnots != null -> manualTargetSpeedKnots!! * KNOTS_TO_METERS_PER_SECOND
            measuredTargetSpeedMps != null -> measuredTargetSpeedMps!!
            else -> FALLBACK_TARGET_SPEED_KNOTS * KNOTS_TO_METERS_PER_SECOND
        }

    /** Time-to-burn for the remaining seconds. Returns null until the line and position are known. */
    fun timeToBurn(remainingSeconds: Int): TimeToBurn? {
        val distance = distanceToLine ?: return null
        return computeTimeToBurn(
            remainingSeconds,
            distance.meters,
            targetSpeedMetersPerSecond,
            tackAngleDegrees,
            ACCELERATION_PENALTY_SECONDS
        )
    }

    /** Uncertainty radius in meters, combining the ping and position accuracies. */
    val distanceUncertainty: Double
        get() = distanceUncertaintyMeters(pinPing?.accuracyMeters, committeePing?.accuracyMeters, positionAccuracyMeters)

    /** Angle uncertainty of the derived bias, or null if the line isn't set yet. */
    val biasUncertaintyDegrees: Double?
        get() = line?.let {
            lineBearingUncertaintyDegrees(it.lengthMeters, pinPing?.accuracyMeters, committeePing?.accuracyMeters)
        }

    /**
     * True when the derived line is shorter than 25 m, so its bearing is dominated by ping
     * noise rather than the line's real orientation. False while no line is set.
     */
    val isLineImplausiblyShort: Boolean get() =
        (line?.lengthMeters ?: Double.MAX_VALUE) < MIN_PLAUSIBLE_LINE_LENGTH_METERS

    /** True when bias is large enough to clear the line bearing's noise band (and real). */
    val isBiasMeaningful: Boolean get() {
        // A line under 25 m gives no bias, however large its angle.
        if (isLineImplausiblyShort) return false  // line orientation is noise-dominated
        val b = bias ?: return false
        val u = biasUncertaintyDegrees ?: return false
        // Example: a 4° bias against a 3° uncertainty counts, while 2° does not.
        return abs(b.angleDegrees) > u
    }

    /** Millis since the last GPS fix, or Long.MAX_VALUE if none yet. */
    fun fixAgeMillis(now: Long = System.currentTimeMillis()): Long =
        if (lastFixMillis == 0L) Long.MAX_VALUE else now - lastFixMillis

    /** Millis since wind was last set, or Long.MAX_VALUE if never. */
    fun windAgeMillis(now: Long = System.currentTimeMillis()): Long =
        if (windSetAtMillis == 0L) Long.MAX_VALUE else now - windSetAtMillis

    // --- Inputs from sensors ---

    fun onLocation(location: Location, nowMillis: Long = System.currentTimeMillis()) {
        // Cleared to null when the fix lacks accuracy, so an older value never outlives its fix.
        positionAccuracyMeters = if (location.hasAccuracy()) location.accuracy.toDouble() else null
        lastFixMillis = nowMillis
        // A fix without speed counts as 0, which the smoother and the speed samples both see as
        // stationary.
        speedMetersPerSecond = if (location.hasSpeed()) location.speed.toDouble() else 0.0
        position = positionSmoother.update(
            GeoPoint(location.latitude, location.longitude),
            speedMetersPerSecond
        )
        // GPS-derived course is only used above ~1 knot (0.5 m/s).
        courseOverGround = if (location.hasBearing() && location.speed > 0.5f) location.bearing.toDouble() else null

        // Declination is refreshed on each fix from the current position, altitude in metres and
        // time in millis, so the wind capture uses local variation.
        magneticDeclination = GeomagneticField(
            location.latitude.toFloat(),
            location.longitude.toFloat(),
            location.altitude.toFloat(),
            nowMillis
        ).declination.toDouble()

        speedSamples.addLast(
            SpeedSample(
                nowMillis,
                speedMetersPerSecond,
                courseOverGround
            )
        )
        // Keep only the last 10 minutes of samples.
        while (speedSamples.isNotEmpty() && nowMillis - speedSamples.first().timestampMillis > TARGET_SPEED_HISTORY_MS) {
            speedSamples.removeFirst()
        }
        // The estimate is recomputed on every fix against the current wind, which may still be
        // null.
        measuredTargetSpeedMps = estimateTargetSpeed(speedSamples.toList(), trueWindDirection)
    }

    fun onHeading(degrees: Double, isTrueNorth: Boolean) {
        headingDegrees = degrees
        headingIsTrueNorth = isTrueNorth
    }

    // --- Inputs from the UI (taps) ---

    fun setPing(end: LineEnd, ping: Ping) {
        when (end) {
            LineEnd.PIN -> pinPing = ping
            LineEnd.COMMITTEE -> committeePing = ping
        }
        // Both ends are rewritten in one edit, so the stored pair always matches memory after
        // either tap.
        persistPings()
    }

    /** User reset: clears both pings. Wind and tack are NOT cleared. */
    fun clearLine() {
        pinPing = null
        committeePing = null
        persistPings()
    }

    /**
     * Sets the true wind from the current heading, adding the magnetic declination
     * when the heading is not already relative to true north.
     */
    fun captureWindFromHeading(nowMillis: Long = System.currentTimeMillis()) {
        val declination = if (headingIsTrueNorth) 0.0 else magneticDeclination
        // Example: a magnetic heading of 350° with +15° declination gives 365°, which normalizes
        // to 5°.
        trueWindDirection = normalizeDegrees(headingDegrees + declination)
        windSetAtMillis = nowMillis
        persistWind()
        // Re-classify buffered speed samples against the just-captured wind so the target
        // speed estimate is available immediately, without waiting for new GPS fixes.
        measuredTargetSpeedMps = estimateTargetSpeed(speedSamples.toList(), trueWindDirection)
    }

    /** User correction of wind without changing heading. */
    fun setWindDirection(degrees: Double, nowMillis: Long = System.currentTimeMillis()) {
        // Unlike captureWindFromHeading, this does not re-run the target speed estimate. The new
        // wind is used from the next GPS fix.
        trueWindDirection = normalizeDegrees(degrees)
        windSetAtMillis = nowMillis
        persistWind()
    }

    fun setTackAngle(degrees: Double) {
        // Out-of-range input is clamped, not rejected. For example, 70 becomes 60.
        tackAngleDegrees = degrees.coerceIn(20.0, 60.0)
        prefs.edit().putFloat(KEY_TACK_ANGLE, tackAngleDegrees.toFloat()).apply()
    }

    /** Null or <= 0.5 m clears the boat length and switches the advantage back to meters. */
    fun setBoatLength(meters: Double?) {
        // Values of 0.5 m or less count as "no boat length". The unit flag is forced back to
        // meters because boat lengths need a divisor.
        boatLengthMeters = meters?.takeIf { it > 0.5 }
        if (boatLengthMeters == null) showBoatLengths = false
        val e = prefs.edit()
        if (boatLengthMeters == null) e.remove(KEY_BOAT_LENGTH) else e.putFloat(KEY_BOAT_LENGTH, boatLengthMeters!!.toFloat())
        e.putBoolean(KEY_SHOW_BOAT_LENGTHS, showBoatLengths)
        e.apply()
    }

    /** Null or <= 0.2 knots switches back to the estimate. */
    fun setManualTargetSpeed(knots: Double?) {
        // Values of 0.2 knots or less clear the override, so the source falls back to MEASURED or
        // FALLBACK.
        manualTargetSpeedKnots = knots?.takeIf { it > 0.2 }
        val e = prefs.edit()
        if (manualTargetSpeedKnots == null) e.remove(KEY_MANUAL_TARGET_SPEED)
        else e.putFloat(KEY_MANUAL_TARGET_SPEED, manualTargetSpeedKnots!!.toFloat())
        e.apply()
    }

    /** Switches the advantage between meters and boat lengths; needs a boat length. */
    fun toggleAdvantageUnit() {
        // Without a boat length this does nothing, so showBoatLengths can only become true while a
        // length exists.
        if (boatLengthMeters == null) return
        showBoatLengths = !showBoatLengths
        prefs.edit().putBoolean(KEY_SHOW_BOAT_LENGTHS, showBoatLengths).apply()
    }

    fun releaseManualTargetSpeedAfterStart() {
        // After the start the manual override is dropped, so the measured estimate takes over
        // again.
        if (manualTargetSpeedKnots != null) setManualTargetSpeed(null)
    }

    // --- Persistence ---

    private fun persistPings() {
        prefs.edit().apply {
            pinPing?.let {
                // Coordinates are stored as strings so the full Double value round-trips. A Float
                // keeps only about 7 significant digits.
                putString(KEY_PIN_LAT, it.point.latitude.toString())
                putString(KEY_PIN_LON, it.point.longitude.toString())
                // Null accuracy is written as -1 because a Float preference cannot hold null.
                // restorePing reverses this.
                putFloat(KEY_PIN_ACCURACY, it.accuracyMeters?.toFloat() ?: -1f)
                putString(KEY_PIN_QUALITY, it.quality.name)
                putLong(KEY_PIN_TIME, it.timestampMillis)
            } ?: run {
                remove(KEY_PIN_LAT); remove(KEY_PIN_LON)
                remove(KEY_PIN_ACCURACY); remove(KEY_PIN_QUALITY); remove(KEY_PIN_TIME)
            }
            committeePing?.let {
                putString(KEY_COMMITTEE_LAT, it.point.latitude.toString())
                putString(KEY_COMMITTEE_LON, it.point.longitude.toString())
                putFloat(KEY_COMMITTEE_ACCURACY, it.accuracyMeters?.toFloat() ?: -1f)
                putString(KEY_COMMITTEE_QUALITY, it.quality.name)
                putLong(KEY_COMMITTEE_TIME, it.timestampMillis)
            } ?: run {
                remove(KEY_COMMITTEE_LAT); remove(KEY_COMMITTEE_LON)
                remove(KEY_COMMITTEE_ACCURACY); remove(KEY_COMMITTEE_QUALITY); remove(KEY_COMMITTEE_TIME)
            }
        }.apply()
    }

    private fun persistWind() {
        prefs.edit().apply {
            trueWindDirection?.let {
                putFloat(KEY_WIND_DIRECTION, it.toFloat())
                putLong(KEY_WIND_TIME, windSetAtMillis)
            } ?: run { remove(KEY_WIND_DIRECTION); remove(KEY_WIND_TIME) }
        }.apply()
    }

    private fun restore() {
        pinPing = restorePing(KEY_PIN_LAT, KEY_PIN_LON, KEY_PIN_ACCURACY, KEY_PIN_QUALITY, KEY_PIN_TIME)
        committeePing = restorePing(
            KEY_COMMITTEE_LAT, KEY_COMMITTEE_LON, KEY_COMMITTEE_ACCURACY,
            KEY_COMMITTEE_QUALITY, KEY_COMMITTEE_TIME
        )
        // Checking contains() keeps a never-set wind null instead of reading the 0f default, which
        // would be a real bearing of north.
        if (prefs.contains(KEY_WIND_DIRECTION)) {
            trueWindDirection = prefs.getFloat(KEY_WIND_DIRECTION, 0f).toDouble()
            windSetAtMillis = prefs.getLong(KEY_WIND_TIME, 0L)
        }
        tackAngleDegrees = prefs.getFloat(KEY_TACK_ANGLE, DEFAULT_TACK_ANGLE_DEGREES.toFloat()).toDouble()
        if (prefs.contains(KEY_BOAT_LENGTH)) boatLengthMeters = prefs.getFloat(KEY_BOAT_LENGTH, 0f).toDouble()
        if (prefs.contains(KEY_MANUAL_TARGET_SPEED)) manualTargetSpeedKnots = prefs.getFloat(KEY_MANUAL_TARGET_SPEED, 0f).toDouble()
        // The unit flag is restored as true only if a boat length was also restored, so boat
        // lengths are never shown without a length to divide by.
        showBoatLengths = prefs.getBoolean(KEY_SHOW_BOAT_LENGTHS, false) && boatLengthMeters != null
    }

    private fun restorePing(
        latKey: String, lonKey: String, accKey: String, qualityKey: String, timeKey: String
    ): Ping? {
        val latStr = prefs.getString(latKey, null) ?: return null
        val lat = latStr.toDoubleOrNull() ?: return null
        val lonStr = prefs.getString(lonKey, null) ?: return null
        val lon = lonStr.toDoubleOrNull() ?: return null
        // -1 is the stored marker for unknown accuracy. Any negative value maps back to null.
        val acc = prefs.getFloat(accKey, -1f).toDouble().let { if (it >= 0.0) it else null }
        val qualityName = prefs.getString(qualityKey, null)
        // A missing or unrecognised stored quality name becomes MARGINAL instead of failing, so
        // the ping is still restored.
        val quality = qualityName?.let { runCatching { PingQuality.valueOf(it) }.getOrNull() } ?: PingQuality.MARGINAL
        return Ping(
            point = GeoPoint(lat, lon),
            accuracyMeters = acc,
            quality = quality,
            timestampMillis = prefs.getLong(timeKey, 0L)
        )
    }
}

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

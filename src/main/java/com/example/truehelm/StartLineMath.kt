package com.example.truehelm

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A spherical Earth model with the mean radius.
 */
private const val EARTH_RADIUS_METERS = 6_371_000.0
private const val DEG_TO_RAD = Math.PI / 180.0
private const val RAD_TO_DEG = 180.0 / Math.PI

internal const val SMOOTHING_ALPHA_MOVING = 0.85
internal const val SMOOTHING_ALPHA_STILL = 0.3
internal const val SMOOTHING_FULL_SPEED_MPS = 2.0
internal const val SMOOTHING_SNAP_DISTANCE_METERS = 40.0
internal const val SMOOTHING_STILL_SPEED_MPS = 0.5

/** Angular band off the wind (degrees) that counts as sailing upwind. */
private const val UPWIND_SECTOR_MIN_DEGREES = 20.0
private const val UPWIND_SECTOR_MAX_DEGREES = 70.0

const val DEFAULT_TACK_ANGLE_DEGREES = 40.0
const val MIN_PLAUSIBLE_LINE_LENGTH_METERS = 25.0

/** Projects a point onto the local metre plane anchored at [reference]. */
fun projectToLocalMeters(reference: GeoPoint, point: GeoPoint): LocalOffset {
    val refLatRad = reference.latitude * DEG_TO_RAD
    // Longitude shrinks by the cosine of latitude. At 60° one degree spans about 55.6 km instead
    // of 111.2 km.
    val east = (point.longitude - reference.longitude) * DEG_TO_RAD *
        cos(refLatRad) * EARTH_RADIUS_METERS
    val north = (point.latitude - reference.latitude) * DEG_TO_RAD *
        EARTH_RADIUS_METERS
    return LocalOffset(east, north)
}

fun distanceMeters(from: GeoPoint, to: GeoPoint): Double {
    val offset = projectToLocalMeters(from, to)
    return hypot(offset.east, offset.north)
}

/** Initial compass bearing from [from] to [to], in degrees 0..360. */
fun bearingDegrees(from: GeoPoint, to: GeoPoint): Double {
    val offset = projectToLocalMeters(from, to)
    // atan2(east, north) gives the compass angle.
    val radians = atan2(offset.east, offset.north)
    // atan2 returns -180..180, so -90 becomes 270 here.
    return normalizeDegrees(radians * RAD_TO_DEG)
}

/**
 * Line bias from a true breeze direction (FROM-direction).
 * Positive angle => the committee end is the favoured one.
 */
fun computeBias(line: StartLine, trueWindDirection: Double): BiasResult {
    // How far the actual breeze sits from "square": 0 = perfect.
    val angle = signedAngleDifference(line.neutralWindDirection, trueWindDirection)
    // Advantage is the line length times the sine of the offset. A 100 m line with a 10° offset
    // gives about 17.4 m.
    val advantageMeters = line.lengthMeters * abs(sin(angle * DEG_TO_RAD))
    // An offset of exactly 0 reports PIN.
    val advantageEnd = if (angle > 0) LineEnd.COMMITTEE else LineEnd.PIN
    return BiasResult(angle, advantageMeters, advantageEnd)
}

/**
 * Perpendicular distance from the player to the start line (the infinite line
 * through pin and committee). The side is only reported when a wind direction
 * is supplied.
 */
fun computeDistanceToLine(
    line: StartLine,
    position: GeoPoint,
    trueWindDirection: Double? = null
): LineDistance {
    val lineVector = projectToLocalMeters(line.pin, line.committee)
    val playerVector = projectToLocalMeters(line.pin, position)
    val lineLength = hypot(lineVector.east, lineVector.north)
    // Coincident endpoints leave no direction to build a normal from, so this reports zero
    // distance and no side.
    if (lineLength < 1e-6) return LineDistance(0.0, null)

    // Left normal of pin -> committee; flipped to point away from the wind if a wind direction is supplied
    var nEast = -(lineVector.north) / lineLength
    var nNorth = (lineVector.east) / lineLength

    if (trueWindDirection != null) {
        val windEast = sin(trueWindDirection * DEG_TO_RAD)
        val windNorth = cos(trueWindDirection * DEG_TO_RAD)
        // The wind vector points toward the FROM direction, so a positive dot product means the
        // normal faces upwind. Flipping it makes a positive signed distance mean the downwind
        // side.
        if (windEast * nEast + windNorth * nNorth > 0) {
            nEast = -nEast
            nNorth = -nNorth
        }
    }

    val signedDistance = playerVector.east * nEast + playerVector.north * nNorth
    // True <=> on the downwind side of the line (or on it).
    val isDownwindSide = if (trueWindDirection == null) null else signedDistance >= 0
    // The distance is returned unsigned. The side travels separately and is only known when a wind
    // direction was given.
    return LineDistance(abs(signedDistance), isDownwindSide)
}

/**
 * Time-to-burn estimate.
 *
 *   timeToLine = distance / cos(tackAngle) / targetSpeed + penalty
 *   timeSpare  = remainingSeconds - timeToLine   (negative => over early)
 */
fun computeTimeToBurn(
    remainingSeconds: Int,
    distanceToLineMeters: Double,
    targetSpeedMetersPerSecond: Double,
    tackAngleDegrees: Double = DEFAULT_TACK_ANGLE_DEGREES,
    accelerationPenaltySeconds: Double = 0.0
): TimeToBurn? {
    // Near-zero speeds give no estimate rather than an enormous time.
    if (targetSpeedMetersPerSecond <= 0.05) return null
    // Clamped to 80° so the cosine never reaches zero. At 80° the distance is multiplied by about
    // 5.76. With a 40° tack, 50 m at 3 m/s takes 65.3 m and 21.8 s.
    val angle = tackAngleDegrees.coerceIn(0.0, 80.0)
    val distanceMadeGood = distanceToLineMeters / cos(angle * DEG_TO_RAD)
    val timeToLine = distanceMadeGood / targetSpeedMetersPerSecond + accelerationPenaltySeconds
    return TimeToBurn(remainingSeconds - timeToLine, timeToLine)
}

// ---------------------------------------------------------------------------
// Target speed
// ---------------------------------------------------------------------------

/** Window over which boat speed is averaged into the reference target speed. */
const val TARGET_SPEED_WINDOW_MS = 10_000L

/** Span of upwind-speed history. */
const val TARGET_SPEED_HISTORY_MS = 10 * 60_000L

// -----------------------------------------------------------------------------
// GPS ping quality gate
//
// Quality is graded from GPS accuracy and reported boat speed.
//
//  - accuracy <= 6 m   : good
//  - accuracy  6–12 m  : marginal
//  - accuracy  > 12 m  : poor
//
//  - speed    <= 1 m/s : good
//  - speed     1–2 m/s : marginal
//  - speed    > 2 m/s  : poor
//
// A missing value grades as marginal.
// -----------------------------------------------------------------------------

const val PING_ACCURACY_GOOD_METERS = 6.0
const val PING_ACCURACY_MARGINAL_METERS = 12.0
const val PING_SPEED_GOOD_MPS = 1.0
const val PING_SPEED_MARGINAL_MPS = 2.0

/**
 * Grade GPS quality from reported speed and accuracy (the worse of the two pulls
 * it down — a marginal boat speed with great accuracy is still a marginal sample).
 */
fun gradePing(speedMetersPerSecond: Double?, accuracyMeters: Double?): PingQuality {
    val speedQuality = when {
        speedMetersPerSecond == null -> PingQuality.MARGINAL
        speedMetersPerSecond <= PING_SPEED_GOOD_MPS -> PingQuality.GOOD
        speedMetersPerSecond <= PING_SPEED_MARGINAL_MPS -> PingQuality.MARGINAL
        else -> PingQuality.POOR
    }
    val accuracyQuality = when {
        accuracyMeters == null -> PingQuality.MARGINAL
        accuracyMeters <= PING_ACCURACY_GOOD_METERS -> PingQuality.GOOD
        accuracyMeters <= PING_ACCURACY_MARGINAL_METERS -> PingQuality.MARGINAL
        else -> PingQuality.POOR
    }
    // Enum comparison follows declaration order, so this picks the worse grade only if PingQuality
    // declares GOOD, MARGINAL, POOR in that order.
    return maxOf(speedQuality, accuracyQuality)
}


/**
 * Position averaging.
 *
 * Each sample is weighted by 1/accuracy², so a good (low-accuracy-number)
 * sample moves the result further than a bad one. A missing accuracy counts
 * as 10 m; accuracies below 1 m count as 1 m.
 */
fun averagePositions(positions: List<Pair<GeoPoint, Double?>>): GeoPoint? {
    if (positions.isEmpty()) return null
    var totalWeight = 0.0
    var latSum = 0.0
    var lonSum = 0.0
    for ((point, accuracy) in positions) {
        // A 3 m fix weighs 1/9 and a 10 m fix weighs 1/100, so the 3 m fix counts about eleven
        // times as much.
        val a = (accuracy ?: 10.0).coerceAtLeast(1.0)
        val w = 1.0 / (a * a)
        totalWeight += w
        latSum += point.latitude * w
        lonSum += point.longitude * w
    }
    if (totalWeight <= 0.0) return null
    return GeoPoint(latSum / totalWeight, lonSum / totalWeight)
}

/**
 * Approximate uncertainty of the line bearing (degrees): `atan(endpointError / length)`,
 * where the endpoint error combines [pinAccuracy] and [committeeAccuracy] (metres,
 * 5 m when missing). Lines shorter than 1 m give 90°.
 */
fun lineBearingUncertaintyDegrees(
    lineLengthMeters: Double,
    pinAccuracy: Double?,
    committeeAccuracy: Double?
): Double {
    if (lineLengthMeters < 1.0) return 90.0
    val pin = pinAccuracy ?: 5.0
    val committee = committeeAccuracy ?: 5.0
    val endpointError = sqrt(pin * pin + committee * committee)
    // Pin 3 m and committee 4 m combine to 5 m. On a 100 m line that gives about 2.9°.
    return atan2(endpointError, lineLengthMeters) * RAD_TO_DEG
}

/**
 * Uncertainty (metres) in the player's perpendicular distance to the line —
 * combines the mean line-ends error with the player's current fix.
 * Missing accuracies count as 5 m.
 */
fun distanceUncertaintyMeters(
    pinAccuracy: Double?,
    committeeAccuracy: Double?,
    positionAccuracy: Double?
): Double {
    val pin = pinAccuracy ?: 5.0
    val committee = committeeAccuracy ?: 5.0
    val player = positionAccuracy ?: 5.0
    val lineMid = (pin + committee) / 2.0
    // Three missing accuracies give sqrt(25 + 25), about 7.07 m.
    return sqrt(lineMid * lineMid + player * player)
}

/** True when the course over ground lies 20°–70° off the true wind direction. */
fun isUpwindCourse(courseOverGround: Double, trueWindDirection: Double): Boolean {
    val offWind = abs(signedAngleDifference(trueWindDirection, courseOverGround))
    // The range is closed, so exactly 20° and 70° both count as upwind.
    return offWind in UPWIND_SECTOR_MIN_DEGREES..UPWIND_SECTOR_MAX_DEGREES
}

/**
 * Windward speed estimate: the best (highest) trailing average of at least
 * three samples (in the last [windowMillis] of time)
 * over everything since the start. When a wind direction is given, only
 * samples with an upwind course over ground are used. Null until a credible
 * estimate exists.
 */
fun estimateTargetSpeed(
    samples: List<SpeedSample>,
    trueWindDirection: Double? = null,
    windowMillis: Long = TARGET_SPEED_WINDOW_MS
): Double? {
    if (samples.size < 2) return null
    // Without a wind direction, every sample counts, including those with no course over ground.
    val usable = if (trueWindDirection == null) {
        samples.sortedBy { it.timestampMillis }
    } else {
        samples.filter { s ->
            val cog = s.courseOverGround
            cog != null && isUpwindCourse(cog, trueWindDirection)
        }.sortedBy { it.timestampMillis }
    }
    // At least three samples must survive filtering before any window can qualify.
    if (usable.size < 3) return null
    var best: Double? = null
    for (i in usable.indices) {
        val end = usable[i].timestampMillis
        val windowStart = end - windowMillis
        // Only samples up to index i are taken, so each window trails its end sample.
        val window = usable.subList(0, i + 1).filter { it.timestampMillis >= windowStart }
        // Don't trust a mean over a window that isn't at least half filled.
        if (window.size < 3 || window.first().timestampMillis > windowStart + windowMillis / 2) continue
        val windowAverage = window.sumOf { it.speedMetersPerSecond } / window.size
        if (best == null || windowAverage > best) best = windowAverage
    }
    // Anything slower is probably just GPS noise.
    return best?.takeIf { it >= MIN_PLAUSIBLE_TARGET_SPEED_MPS }
}

const val MIN_PLAUSIBLE_TARGET_SPEED_MPS = 0.5

/** Wraps an angle into 0..360 degrees. */
fun normalizeDegrees(degrees: Double): Double = (degrees % 360.0 + 360.0) % 360.0

/** Signed difference [to] - [from] in degrees, wrapped into -180..180. */
fun signedAngleDifference(from: Double, to: Double): Double = (to - from + 540.0) % 360.0 - 180.0

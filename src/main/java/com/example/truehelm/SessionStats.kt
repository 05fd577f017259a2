package com.example.truehelm

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Parses a logbook CSV into fixes.
 *
 * Only the columns this app uses are read (timestamp, lat, lon, sog_kn) —
 * other columns are ignored. A row is dropped — not failed — if any used
 * field is missing or unparseable.
 *
 * A missing header column for a *used* field (timestamp/lat/lon) means the
 * whole file is unreadable and returns an empty list; sog_kn is optional.
 */
fun parseLogbookCsv(lines: Sequence<String>): List<LogbookFix> {
    // SimpleDateFormat keeps parse state and is not thread-safe, so a fresh one is built per call.
    // Non-lenient parsing rejects out-of-range fields such as month 13; the trailing Z is a
    // literal and times are read as UTC.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }

    var headerColumns: List<String>? = null
    var timestampIndex = -1
    var latitudeIndex = -1
    var longitudeIndex = -1
    var sogIndex = -1
    val fixes = mutableListOf<LogbookFix>()

    for (line in lines) {
        if (line.isBlank()) continue
        val columns = line.split(',')

        // The first non-blank line is always taken as the header.
        if (headerColumns == null) {
            // Header row — find where each needed column sits, so column order doesn't matter.
            val names = columns.map { it.trim().lowercase(Locale.ROOT) }
            headerColumns = names
            timestampIndex = names.indexOf("timestamp")
            latitudeIndex = names.indexOf("lat")
            longitudeIndex = names.indexOf("lon")
            sogIndex = names.indexOf("sog_kn")
            if (timestampIndex < 0 || latitudeIndex < 0 || longitudeIndex < 0) {
                return emptyList()  // file has no usable header at all
            }
            continue
        }

        // getOrNull drops rows that are too short to reach a used column.
        val latitude = columns.getOrNull(latitudeIndex)?.trim()?.toDoubleOrNull() ?: continue
        val longitude = columns.getOrNull(longitudeIndex)?.trim()?.toDoubleOrNull() ?: continue
        if (!latitude.isFinite() || !longitude.isFinite()) continue

        // A missing timestamp becomes "" via orEmpty, which parse rejects, so the row is dropped.
        val timeMillis = try {
            dateFormat.parse(columns.getOrNull(timestampIndex)?.trim().orEmpty())?.time
        } catch (e: Exception) {
            null
        } ?: continue

        // With no sog_kn column, sogIndex is -1 and getOrNull(-1) yields null, so speed falls back
        // to the position estimate.
        val sogKnots = columns.getOrNull(sogIndex)?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() }

        fixes.add(LogbookFix(timeMillis, latitude, longitude, sogKnots))
    }
    return fixes
}

/** Sorted by time, duplicate-timestamp rows dropped (keeping the first). */
fun orderedFixes(fixes: List<LogbookFix>): List<LogbookFix> {
    // sortedBy is stable, so among equal timestamps the row kept is the earliest in input order.
    val sorted = fixes.sortedBy { it.timeMillis }
    val out = mutableListOf<LogbookFix>()
    sorted.forEachIndexed { i, fix ->
        if (i == 0 || fix.timeMillis != sorted[i - 1].timeMillis) out.add(fix)
    }
    return out
}

/**
 * Session summary:
 *  - duration/distance from the raw timeline,
 *  - speed uses the fix's own sog_kn when present, falling back to a
 *    position-derived estimate for rows where it's missing; any row above
 *    60 kn is discarded and forward-filled from the previous row (0 at the
 *    start), then smoothed over a ±2-sample window.
 */
fun sessionStats(fixes: List<LogbookFix>): SessionStats? {
    val ordered = orderedFixes(fixes)
    if (ordered.size < 2) return null

    // Integer division truncates, e.g. 1999 ms gives 1 s.
    val durationSec = (ordered.last().timeMillis - ordered.first().timeMillis) / 1000L

    var totalDistanceMeters = 0.0
    for (i in 1 until ordered.size) {
        totalDistanceMeters += haversineMeters(ordered[i - 1], ordered[i])
    }

    // Per-row speed (kt): reported sog_kn when present; otherwise a
    // position-derived estimate. Implausible rows get null and are
    // forward-filled below.
    val speedKnots = arrayOfNulls<Double>(ordered.size)
    for (i in ordered.indices) {
        val reported = ordered[i].sogKnots
        @Suppress("IfThenToElvis")
        speedKnots[i] = if (reported != null) {
            reported
        } else if (i == 0) {
            0.0
        } else {
            val dtSec = (ordered[i].timeMillis - ordered[i - 1].timeMillis) / 1000.0
            if (dtSec <= 0) 0.0
            else (haversineMeters(ordered[i - 1], ordered[i]) / dtSec) * 1.94384
        }
        // Never trust a single row's speed above 60 kt, whatever its source.
        if ((speedKnots[i] ?: 0.0) > 60.0) speedKnots[i] = null
    }
    val filledSpeed = DoubleArray(speedKnots.size)
    for (i in speedKnots.indices) {
        // Forward fill, e.g. [5, null, null, 7] becomes [5, 5, 5, 7]; a leading null becomes 0.
        filledSpeed[i] = speedKnots[i] ?: if (i > 0) filledSpeed[i - 1] else 0.0
    }

    // ±2-sample centered moving average, truncated at both ends.
    val half = 2
    var speedSum = 0.0
    var maxSpeed = 0.0
    for (i in ordered.indices) {
        // Windows shrink at the ends, so row 0 averages rows 0..2 only.
        val lo = maxOf(0, i - half)
        val hi = minOf(ordered.lastIndex, i + half)
        var s = 0.0
        var n = 0
        for (j in lo..hi) {
            s += filledSpeed[j]; n += 1
        }
        val smoothed = s / n
        speedSum += smoothed
        if (smoothed > maxSpeed) maxSpeed = smoothed
    }

    // The average is the mean of smoothed per-row speeds, not distance divided by duration.
    return SessionStats(
        durationSeconds = durationSec,
        distanceMeters = totalDistanceMeters,
        avgSpeedKnots = speedSum / ordered.size,
        maxSpeedKnots = maxSpeed,
    )
}

fun haversineMeters(a: LogbookFix, b: LogbookFix): Double {
    val r = 6_371_000.0  // mean Earth radius
    val lat1 = a.latitude * (PI / 180)
    val lat2 = b.latitude * (PI / 180)
    val dLat = (b.latitude - a.latitude) * (PI / 180)
    val dLon = (b.longitude - a.longitude) * (PI / 180)
    val h = sin(dLat / 2) * sin(dLat / 2) +
        cos(lat1) * cos(lat2) * (sin(dLon / 2) * sin(dLon / 2))
    // Clamping to 1 keeps rounding from pushing asin out of its domain, which would give NaN.
    return 2 * r * asin(minOf(1.0, sqrt(h)))
}

/**
 * Summary of a recorded session.
 */
data class SessionStats(
    val durationSeconds: Long,
    val distanceMeters: Double,
    val avgSpeedKnots: Double,
    val maxSpeedKnots: Double,
)

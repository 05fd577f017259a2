@file:JvmName("LogbookServiceKt")

package com.example.truehelm

import kotlin.math.abs

/**
 * Time to the start signal at [fixTimeMillis], in whole seconds; negative once the
 * start signal has passed. Null when no start signal is set.
 */
fun timeToStartSeconds(startSignalAtMillis: Long?, fixTimeMillis: Long): Long? =
    startSignalAtMillis?.let { Math.round((it - fixTimeMillis) / 1000.0) }

/**
 * A heel reading is logged on a row only while it is close to the fix time: an angle
 * taken at another time must not be attached to GPS data it no longer describes.
 */
const val HEEL_MAX_AGE_MS: Long = 2_000

/**
 * The heel value to write on a row whose fix arrived at [fixElapsedRealtimeMillis],
 * or null when there is no reading or it is more than [HEEL_MAX_AGE_MS] away from the fix.
 */
fun loggableHeelDegrees(reading: HeelReading?, fixElapsedRealtimeMillis: Long): Float? =
    if (reading != null && abs(fixElapsedRealtimeMillis - reading.atElapsedRealtimeMillis) <= HEEL_MAX_AGE_MS) {
        // The limit is inclusive and works both ways. A reading taken 2_000 ms before or after the
        // fix is still logged.
        reading.degrees
    } else {
        null
    }

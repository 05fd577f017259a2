package de.ixdevan.compass

import android.hardware.SensorManager
import kotlin.math.abs

/**
 * Ein Lese-Ergebnis des Sensors. [magneticHeadingDeg] ist **magnetisch** (nicht
 * deklinationskorrigiert). Ergänzt um die Geomagnetik: [measuredFieldUt] gegen
 * [expectedFieldUt] für die Störfeld-Erkennung.
 */
data class CompassReading(
    val magneticHeadingDeg: Float = 0f,
    val accuracy: Int = SensorManager.SENSOR_STATUS_UNRELIABLE,
    val isAvailable: Boolean = true,
    /** Bezieht sich die Richtung auf geografisch Nord? */
    val trueNorth: Boolean = false,
    val measuredFieldUt: Float? = null,
    val expectedFieldUt: Float? = null,
    /** Bewegungsrichtung über Grund in Grad. */
    val cogDeg: Float? = null,
    /** Fahrtgeschwindigkeit über Grund in m/s. */
    val sogMs: Float? = null,
    /** Warum cogDeg fehlt. */
    val cogUnavailable: CogUnavailable? = CogUnavailable.NO_FIX,
    /** Qualität des COG-Werts. */
    val cogQuality: CogQuality? = null,
    /** Richtungsunsicherheit des COG in Grad. */
    val cogAccuracyDeg: Float? = null,
    /** Rohe Bearing-Unsicherheit des letzten Samples, für die Diagnose. */
    val diagBearingAccuracyDeg: Float? = null
) {
    /** Gemessenes Feld weicht um mehr als 25 % vom erwarteten ab. */
    val fieldDisturbed: Boolean get() {
        // Missing field values count as undisturbed, never as disturbed.
        val m = measuredFieldUt ?: return false
        val e = expectedFieldUt ?: return false
        // A non-positive expected field can't be a divisor, so it counts as undisturbed.
        if (e <= 0f) return false
        // Example: 60 µT measured against 45 µT expected gives 15/45 ≈ 0.33, which counts as
        // disturbed.
        return abs(m - e) / e > 0.25f
    }

    val quality: CompassQuality get() = when {
        // Checked first, so an unavailable sensor is UNUSABLE at any accuracy.
        !isAvailable -> CompassQuality.UNUSABLE
        // High accuracy yields GOOD only with an undisturbed field.
        accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> if (fieldDisturbed) CompassQuality.DEGRADED else CompassQuality.GOOD
        accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> CompassQuality.DEGRADED
        else -> CompassQuality.UNUSABLE
    }
}

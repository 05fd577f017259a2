/*
 * Turns accelerometer and magnetometer events into a compass heading, and location updates into
 * course and speed over ground, and publishes both in one CompassReading state flow. Each sensor
 * event lands in onSensorChanged, which stores the latest vectors, recomputes the heading and
 * republishes. The declination and expected-field setters also republish, while updateFromLocation
 * writes only the COG and speed fields. start must be called before any events arrive, and stop
 * releases them. Top-level functions give the 8-point name of a bearing, and the declination and
 * field strength from the platform's geomagnetic model at sea level.
 */
package de.ixdevan.compass

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.sqrt

/** Bearing uncertainty above which COG is not shown at all. */
private const val BEARING_INACCURATE_DEG = 45f

/** Bearing uncertainty above which COG is shown as degraded. */
private const val BEARING_DEGRADED_DEG = 15f

/** COG needs more than this speed, the same 0.5 m/s the start line and shift tracker use. */
private const val MIN_COG_SPEED_MS = 0.5f

private val CARDINALS = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

/**
 * Maps any angle into [0, 360) even when it is negative: -10 gives -10 % 360 = -10, then +360 =
 * 350, then % 360 = 350; 370 gives 10.
 */
private fun normalizeDeg(deg: Float): Float = ((deg % 360f) + 360f) % 360f

/**
 * Heading from accelerometer + magnetometer, plus COG from location fixes, published as
 * [reading]. Adds [declinationDeg] to the heading when set (then trueNorth is true).
 */
class CompassSensor(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    /**
     * Latest raw vectors. They start as zeros, so getRotationMatrix fails until both sensors have
     * written into them.
     */
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    private val rotation = FloatArray(9)
    private val orientation = FloatArray(3)

    /** Latest heading parts; [publishHeading] turns them into a reading. */
    private var rawHeadingDeg = 0f
    /**
     * Taken only from magnetometer events and magnetometer accuracy callbacks; accelerometer
     * accuracy is ignored.
     */
    private var accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE
    /**
     * Magnitude of the latest magnetometer vector, sqrt(x² + y² + z²); e.g. (-20, 0, -40) gives
     * sqrt(2000) ≈ 44.7.
     */
    private var measuredFieldUt: Float? = null

    /**
     * isAvailable is fixed here and never changed by later copies, so a device missing either
     * sensor always reports unavailable.
     */
    private val _reading = MutableStateFlow(
        CompassReading(isAvailable = accelerometer != null && magnetometer != null)
    )
    val reading: StateFlow<CompassReading> = _reading.asStateFlow()

    // Reassigned on every recomposition, so only a real change publishes.
    var declinationDeg: Float? = null
        set(value) {
            if (field == value) return
            field = value
            publishHeading()
        }

    /**
     * Copied into the reading's expectedFieldUt; like declinationDeg, only a changed value
     * republishes.
     */
    var expectedFieldStrengthUt: Float? = null
        set(value) {
            if (field == value) return
            field = value
            publishHeading()
        }

    /**
     * A plain field with no setter logic: a change takes effect only at the next
     * updateFromLocation call.
     */
    var locationAccess: LocationAccess = LocationAccess.DENIED

    fun start() {
        // Both sensors report to this same listener at UI rate; a sensor the device lacks is
        // skipped.
        accelerometer?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        magnetometer?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            // copyInto with endIndex = 3 takes only the first three values, in case the event
            // carries more.
            Sensor.TYPE_ACCELEROMETER -> event.values.copyInto(gravity, endIndex = 3)
            Sensor.TYPE_MAGNETIC_FIELD -> {
                event.values.copyInto(geomagnetic, endIndex = 3)
                accuracy = event.accuracy
                measuredFieldUt = sqrt(geomagnetic.fold(0f) { sum, v -> sum + v * v })
            }
        }
        // Fails (keeping the last heading) until both sensors have delivered a usable value.
        if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotation, orientation)
            // orientation[0] is the azimuth in radians in -π..π; e.g. -π/2 becomes -90°,
            // normalized to 270°.
            rawHeadingDeg = normalizeDeg(Math.toDegrees(orientation[0].toDouble()).toFloat())
        }
        publishHeading()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (sensor.type != Sensor.TYPE_MAGNETIC_FIELD) return
        this.accuracy = accuracy
        publishHeading()
    }

    private fun publishHeading() {
        val declination = declinationDeg
        _reading.update {
            it.copy(
                magneticHeadingDeg = if (declination != null) normalizeDeg(rawHeadingDeg + declination) else rawHeadingDeg,
                trueNorth = declination != null,
                accuracy = accuracy,
                measuredFieldUt = measuredFieldUt,
                expectedFieldUt = expectedFieldStrengthUt,
            )
        }
    }

    /** Fills the COG parts from [location], judged with the current [locationAccess]. */
    fun updateFromLocation(location: Location?) {
        // Null when there is no location or it carries no bearing accuracy; an unknown accuracy
        // never triggers BEARING_INACCURATE.
        val bearingAccuracy = location?.takeIf { it.hasBearingAccuracy() }?.bearingAccuracyDegrees
        // Checked in the order CogUnavailable declares its values.
        val reason = when {
            locationAccess == LocationAccess.DENIED -> CogUnavailable.NO_PERMISSION
            locationAccess == LocationAccess.COARSE_ONLY -> CogUnavailable.COARSE_ONLY
            location == null -> CogUnavailable.NO_FIX
            !location.hasBearing() -> CogUnavailable.NO_BEARING
            bearingAccuracy != null && bearingAccuracy > BEARING_INACCURATE_DEG -> CogUnavailable.BEARING_INACCURATE
            !location.hasSpeed() -> CogUnavailable.NO_SPEED
            location.speed <= MIN_COG_SPEED_MS -> CogUnavailable.TOO_SLOW
            else -> null
        }
        _reading.update {
            it.copy(
                cogDeg = if (reason == null) location?.bearing else null,
                sogMs = location?.takeIf { fix -> fix.hasSpeed() }?.speed,
                cogUnavailable = reason,
                // An unknown bearing accuracy counts as degraded.
                cogQuality = when {
                    reason != null -> null
                    // E.g. an accuracy of 5° is GOOD and 20° is DEGRADED; above 45° the reason
                    // branch already nulled the quality.
                    bearingAccuracy != null && bearingAccuracy <= BEARING_DEGRADED_DEG -> CogQuality.GOOD
                    else -> CogQuality.DEGRADED
                },
                cogAccuracyDeg = bearingAccuracy,
                diagBearingAccuracyDeg = bearingAccuracy,
            )
        }
    }
}

/** Recomposition counter for diagnostics. */
object DiagRecompose {
    var count = 0L
        private set

    fun tick() {
        count++
    }
}

/** 8-point name of a bearing, e.g. 350° → "N", 100° → "E". */
fun cardinalName(deg: Float): String = CARDINALS[((normalizeDeg(deg) + 22.5f) / 45f).toInt() % 8]

/**
 * Latitude and longitude are narrowed to Float, and the altitude is fixed at 0.
 */
private fun geomagneticField(latitude: Double, longitude: Double, timestampMillis: Long) =
    GeomagneticField(latitude.toFloat(), longitude.toFloat(), 0f, timestampMillis)

/** Magnetic declination in degrees (east positive) at sea level. */
fun declinationFor(latitude: Double, longitude: Double, timestampMillis: Long): Float =
    geomagneticField(latitude, longitude, timestampMillis).declination

/** Expected total field strength in µT (GeomagneticField gives nanotesla). */
fun expectedFieldStrengthUt(latitude: Double, longitude: Double, timestampMillis: Long): Float =
    geomagneticField(latitude, longitude, timestampMillis).fieldStrength / 1000f

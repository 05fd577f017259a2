/*
 * Turns compass sensor output into a Compose screen. rememberCompassReading keeps one
 * CompassSensor for the composition, pushes declination, expected field strength, location and
 * permission into it, runs it between lifecycle start and stop, and exposes its reading as State.
 * CompassView lays out a compass block and a GPS course (COG) block, side by side in landscape and
 * stacked otherwise, with an optional difference line below. The compass block shows a calibration
 * gate instead of values when quality is UNUSABLE; otherwise it draws CompassRose, whose ticks and
 * letters turn by the negative heading while the lubber line and COG needle stay in screen frame.
 */
package de.ixdevan.compass

import android.content.res.Configuration
import android.location.Location
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Observes [CompassSensor.reading] as Compose state. Starts and stops the
 * sensor with the lifecycle of the current lifecycle owner. Pass
 * [declinationDeg] to switch to true heading; pass [location] plus
 * [locationAccess] to enable COG.
 */
@Composable
fun rememberCompassReading(
    declinationDeg: Float? = null,
    expectedFieldUt: Float? = null,
    location: Location? = null,
    locationAccess: LocationAccess = LocationAccess.DENIED
): State<CompassReading> {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Created once and kept across recompositions, so the lifecycle observer below and all later
    // property writes go to the same sensor instance.
    val sensor = remember { CompassSensor(context) }
    // Written directly on every recomposition rather than inside an effect, so the sensor always
    // holds the latest declination and expected field values.
    sensor.declinationDeg = declinationDeg
    sensor.expectedFieldStrengthUt = expectedFieldUt
    // Reruns only when location or access changes. Access is assigned first, so the sensor already
    // holds the new permission level when the location is handed over.
    LaunchedEffect(location, locationAccess) {
        sensor.locationAccess = locationAccess
        sensor.updateFromLocation(location)
    }

    // Keyed on the owner: if it changes, the old observer is removed and the sensor stopped before
    // a new observer is added. addObserver replays events up to the current lifecycle state, so an
    // already started owner triggers start() at once.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> sensor.start()
                Lifecycle.Event.ON_STOP -> sensor.stop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // After removeObserver no ON_STOP arrives any more, so the sensor is stopped here
            // explicitly when this code leaves composition.
            sensor.stop()
        }
    }

    // collectAsState without an initial value needs a StateFlow; its current value seeds the
    // returned State.
    return sensor.reading.collectAsState()
}

/** Embeddable compass display: large heading number + rotating dial.
 *  All values are passed in so this composable is displayable without
 *  sensors. */
@Composable
fun CompassView(reading: CompassReading, modifier: Modifier = Modifier) {
    // Read from LocalConfiguration, so a rotation recomposes this view and switches the layout.
    val landscape = LocalConfiguration.current.orientation ==
        Configuration.ORIENTATION_LANDSCAPE
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (landscape) {
            // compass block on the left, COG block on the right
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both columns get weight 1, so each block takes half the row width.
                Column(
                    Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) { CompassBlock(reading) }
                Column(
                    Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) { CogBlock(reading) }
            }
        } else {
            CompassBlock(reading)
            Spacer(Modifier.height(24.dp))
            CogBlock(reading)
        }
        // Placed after both layouts; it renders nothing unless COG exists, true north is active
        // and the compass is usable.
        CourseDifference(reading)
    }
}

@Composable
private fun BlockTitle(title: String) {
    Text(
        title,
        color = CompassColors.muted,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium
    )
}

@Composable
private fun CompassBlock(reading: CompassReading) {
    // Calls DiagRecompose.tick after each applied composition of this block.
    SideEffect { DiagRecompose.tick() }
    BlockTitle("Compass")
    // An unusable compass shows only the title and the calibration gate; the early return skips
    // the number, rose, field line and banner.
    if (reading.quality == CompassQuality.UNUSABLE) {
        CalibrationGate(reading.isAvailable)
        return
    }
    // Rounding can reach 360, e.g. 359.6 becomes 360, so % 360 shows it as 0°.
    Text(
        "${reading.magneticHeadingDeg.roundToInt() % 360}°",
        color = CompassColors.foreground,
        fontSize = 64.sp,
        fontWeight = FontWeight.Bold
    )
    Text(
        cardinalName(reading.magneticHeadingDeg),
        color = CompassColors.accent,
        fontSize = 28.sp,
        fontWeight = FontWeight.Medium
    )
    Text(
        if (reading.trueNorth) "true north" else "magnetic north",
        color = CompassColors.muted,
        fontSize = 14.sp
    )
    // The needle and its legend appear only in true north mode, because COG is geographic and
    // would be offset from a magnetic dial by the declination.
    val cogDial = if (reading.trueNorth) reading.cogDeg else null
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .padding(top = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        CompassRose(
            headingDeg = reading.magneticHeadingDeg,
            cogDeg = cogDial,
            modifier = Modifier.fillMaxSize()
        )
    }
    if (cogDial != null) {
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
            Text("▲ Compass", color = CompassColors.accent, fontSize = 12.sp)
            Spacer(Modifier.width(12.dp))
            Text("▲ COG", color = CompassColors.cog, fontSize = 12.sp)
        }
    }
    // Copied into locals so the null checks below smart-cast both values.
    val measured = reading.measuredFieldUt
    val expected = reading.expectedFieldUt
    // Both values are needed; e.g. 48.6 and 50.2 display as "49 / 50 µT".
    if (measured != null && expected != null) {
        Text(
            "${measured.roundToInt()} / ${expected.roundToInt()} µT",
            modifier = Modifier.padding(top = 4.dp),
            color = CompassColors.muted,
            fontSize = 12.sp
        )
    }
    // For a degraded reading, a disturbed field takes precedence over the figure-eight calibration
    // hint.
    if (reading.quality == CompassQuality.DEGRADED) {
        WarningBanner(
            if (reading.fieldDisturbed) {
                "Magnetic field disturbed. Keep away from metal and magnets."
            } else {
                "Reduced accuracy. Move the phone in a figure eight."
            }
        )
    }
}

@Composable
private fun CogBlock(reading: CompassReading) {
    BlockTitle("COG (GPS)")
    val cog = reading.cogDeg
    // Without COG a placeholder of the same size keeps the layout stable, followed by the reason
    // and the diagnostic line; the return skips the value display.
    if (cog == null) {
        Text(
            "--",
            color = CompassColors.muted,
            fontSize = 64.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            cogReasonText(reading),
            color = CompassColors.muted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        DiagCogLine(reading)
        return
    }
    Text(
        "${cog.roundToInt() % 360}°",
        color = CompassColors.foreground,
        fontSize = 64.sp,
        fontWeight = FontWeight.Bold
    )
    Text(
        cardinalName(cog),
        color = CompassColors.cog,
        fontSize = 28.sp,
        fontWeight = FontWeight.Medium
    )
    // The label is fixed and does not follow reading.trueNorth, since the course always comes from
    // GPS.
    Text(
        "true north",
        color = CompassColors.muted,
        fontSize = 14.sp
    )
    if (reading.cogQuality == CogQuality.DEGRADED) {
        // A known accuracy of 12.4 shows as "about ±12°"; null shows "accuracy unknown".
        val acc = reading.cogAccuracyDeg
        WarningBanner(
            if (acc != null) "Course uncertain: about ±${acc.roundToInt()}°"
            else "Course uncertain: accuracy unknown"
        )
    }
    DiagCogLine(reading)
}

/** Diagnostics line: the raw reported bearing accuracy plus the current
 * reason why COG is unavailable ("OK" if it is available). */
@Composable
private fun DiagCogLine(reading: CompassReading) {
    // String.format uses the default locale, so 7.46 may appear as "7.5°" or "7,5°"; a null value
    // prints "n/a".
    val raw = reading.diagBearingAccuracyDeg
    Text(
        "DIAG bearingAcc=" +
            (raw?.let { "%.1f°".format(it) } ?: "n/a") +
            " reason=" + (reading.cogUnavailable?.name ?: "OK"),
        modifier = Modifier.padding(top = 6.dp),
        color = CompassColors.muted,
        fontSize = 10.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * As an expression the when must be exhaustive, so any new CogUnavailable value needs a branch
 * here. null yields an empty string, i.e. a blank reason line.
 */
private fun cogReasonText(reading: CompassReading): String = when (reading.cogUnavailable) {
    CogUnavailable.NO_PERMISSION -> "no location permission"
    CogUnavailable.COARSE_ONLY -> "only approximate location permitted"
    CogUnavailable.NO_FIX -> "no position"
    CogUnavailable.NO_BEARING -> "no course from GPS"
    // Adds the accuracy when known, e.g. 31.7 gives "(±32°)".
    CogUnavailable.BEARING_INACCURATE -> reading.cogAccuracyDeg?.let {
        "course too inaccurate (±${it.roundToInt()}°)"
    } ?: "course too inaccurate"
    CogUnavailable.NO_SPEED -> "no speed"
    CogUnavailable.TOO_SLOW -> "too slow"
    null -> ""
}

/** Small difference readout between compass and COG, shown only in true
 *  north mode. Shortest angle: |(cog - heading + 540) % 360 - 180|. */
@Composable
private fun CourseDifference(reading: CompassReading) {
    // Exits without drawing when no course is available.
    val cog = reading.cogDeg ?: return
    if (!reading.trueNorth || reading.quality == CompassQuality.UNUSABLE) return
    // Kotlin % keeps the dividend's sign; adding 540 keeps it positive for angles in [0, 360),
    // giving a result from 0 to 180. Example: COG 10, heading 350 gives (200 % 360) - 180 = 20;
    // COG 350, heading 10 gives 160 - 180 = -20, so abs gives 20.
    val diff = abs(((cog - reading.magneticHeadingDeg + 540) % 360) - 180)
    Text(
        "Difference ${diff.roundToInt()}°",
        modifier = Modifier.padding(top = 16.dp),
        color = CompassColors.muted,
        fontSize = 12.sp
    )
}

@Composable
private fun CalibrationGate(sensorAvailable: Boolean) {
    // Without a sensor, calibration cannot help, so only this message is shown and the
    // instructions are skipped.
    if (!sensorAvailable) {
        Text(
            "This device has no suitable sensor.",
            color = CompassColors.accent,
            fontSize = 20.sp,
            textAlign = TextAlign.Center
        )
        return
    }
    Text(
        "Calibrate compass",
        color = CompassColors.accent,
        fontSize = 32.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Text(
        "Move the phone in a figure eight several times, rotating it around all axes. Keep away from metal.",
        modifier = Modifier.padding(top = 12.dp, start = 8.dp, end = 8.dp),
        color = CompassColors.foreground,
        fontSize = 16.sp,
        textAlign = TextAlign.Center
    )
    // A 2:1 box gives the figure eight a wide drawing area.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(2f)
            .padding(top = 24.dp),
        contentAlignment = Alignment.Center
    ) {
        FigureEight(Modifier.fillMaxSize())
    }
    Text(
        "The display appears automatically once the sensor is ready.",
        modifier = Modifier.padding(top = 16.dp),
        color = CompassColors.muted,
        fontSize = 14.sp,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun WarningBanner(text: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(CompassColors.warnBackground)
            .padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = CompassColors.accent,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun FigureEight(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // The curve fills 80% of the width and 70% of the height, centred in the canvas.
        val w = size.width * 0.8f
        val h = size.height * 0.7f
        val cx = size.width / 2f
        val cy = size.height / 2f
        val path = Path()
        var first = true
        var t = 0.0
        // one full period plus one step so the curve closes
        while (t <= 2 * PI + 0.05) {
            val x = cx + (w / 2f) * sin(t).toFloat()
            // 2·sin t·cos t equals sin 2t, so y swings with full amplitude twice while x swings
            // once, tracing a figure eight that crosses at the centre.
            val y = cy + (h / 2f) * (sin(t) * cos(t)).toFloat() * 2f
            if (first) {
                path.moveTo(x, y)
                first = false
            } else {
                path.lineTo(x, y)
            }
            t += 0.05
        }
        drawPath(path, CompassColors.accent, style = Stroke(width = 6f))
    }
}

/**
 * Compass rose that rotates to the current heading. Ticks and cardinal
 * letters rotate with the dial; the lubber line stays fixed at the top.
 * [cogDeg], if given, is drawn as a needle crossing the ring.
 */
@Composable
fun CompassRose(
    headingDeg: Float,
    cogDeg: Float? = null,
    modifier: Modifier = Modifier
) {
    // Remembered so the Paint is not allocated on every draw; textSize and color are mutated
    // inside the draw block.
    val paint = remember {
        android.graphics.Paint().apply {
            textAlign = android.graphics.Paint.Align.CENTER
            isAntiAlias = true
            isFakeBoldText = true
        }
    }
    Canvas(modifier) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // Radius comes from the shorter side, minus an 8 px inset.
        val radius = minOf(size.width, size.height) / 2f - 8f
        // Text size scales with the radius, so the letters keep their proportion at any size.
        paint.textSize = radius * 0.16f

        // Fixed outer ring.
        drawCircle(CompassColors.muted, radius, center, style = Stroke(width = 3f))

        // Rotating ring: ticks and cardinals. -headingDeg puts north up.
        withTransform({ rotate(-headingDeg, pivot = center) }) {
            // 72 ticks, one every 5°. Multiples of 15 also match mid, so the four major ticks get
            // the wide stroke, too; e.g. 45 is mid and 50 is minor.
            for (deg in 0 until 360 step 5) {
                val major = deg % 90 == 0
                val mid = deg % 15 == 0
                val tickLen = if (major) radius * 0.16f else if (mid) radius * 0.10f else radius * 0.05f
                // Canvas angle 0 points right and y grows downward, so subtracting 90 puts 0° at
                // the top and 90° at the right.
                val rad = Math.toRadians(deg - 90.0)
                val outerP = Offset(
                    center.x + (radius * cos(rad)).toFloat(),
                    center.y + (radius * sin(rad)).toFloat()
                )
                val innerP = Offset(
                    center.x + ((radius - tickLen) * cos(rad)).toFloat(),
                    center.y + ((radius - tickLen) * sin(rad)).toFloat()
                )
                drawLine(
                    color = if (major) CompassColors.foreground else CompassColors.muted,
                    start = innerP,
                    end = outerP,
                    strokeWidth = if (mid) 4f else 2f
                )
            }
            val cardinals = listOf("N" to 0, "E" to 90, "S" to 180, "W" to 270)
            for ((name, deg) in cardinals) {
                val rad = Math.toRadians(deg - 90.0)
                val rr = radius * 0.72f
                val x = center.x + (rr * cos(rad)).toFloat()
                // A third of the text size shifts the baseline down, roughly centring each letter
                // on its point.
                val y = center.y + (rr * sin(rad)).toFloat() + paint.textSize / 3f
                // N gets its own fixed color so north stands out; the other letters are white.
                paint.color = if (deg == 0) {
                    android.graphics.Color.rgb(0xFF, 0x6B, 0x35)
                } else {
                    android.graphics.Color.WHITE
                }
                // The native canvas shares the current transform, so the letters rotate with the
                // dial.
                drawContext.canvas.nativeCanvas.drawText(name, x, y, paint)
            }
        }

        // Example: COG 100 with heading 90 gives a screen angle of -80°, i.e. the needle sits 10°
        // clockwise from the top.
        cogDeg?.let { cog ->
            // cog is geographic; drawn in the unrotated frame, so its screen
            // angle is relative to the current heading.
            val rad = Math.toRadians(cog - headingDeg - 90.0)
            // The needle runs from 0.78 of the radius to 12 px outside the ring, crossing it.
            val outer = Offset(
                center.x + ((radius + 12f) * cos(rad)).toFloat(),
                center.y + ((radius + 12f) * sin(rad)).toFloat()
            )
            val inner = Offset(
                center.x + ((radius * 0.78f) * cos(rad)).toFloat(),
                center.y + ((radius * 0.78f) * sin(rad)).toFloat()
            )
            drawLine(CompassColors.cog, inner, outer, strokeWidth = 4f)
        }

        // Fixed lubber line at top.
        val tri = radius * 0.07f
        // The triangle's tip sits 4 px inside the ring pointing at the centre; its base lies 14 px
        // above the ring and is 2·tri wide.
        val path = Path().apply {
            moveTo(center.x, center.y - radius + 4f)
            lineTo(center.x - tri, center.y - radius - 14f)
            lineTo(center.x + tri, center.y - radius - 14f)
            close()
        }
        drawPath(path, CompassColors.accent)
    }
}

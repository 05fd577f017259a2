/*
 * Renders the main sailing readout screen: speed over ground, heading or course over ground, and
 * heel, plus a GPS clock and a location-permission prompt. HomeScreen holds the permission state
 * and requests permission once on first composition. While permission is held, it passes each
 * location update that carries a speed through SpeedSmoother and into the remembered speed
 * average, then hands the knots to NavigationDisplay. NavigationDisplay picks a column or row
 * layout and passes values to the three readout blocks, each of which pads itself with transparent
 * reference text so changing digits do not shift the layout. Heel is sampled by two timed loops:
 * one keeps a 10 s history for the sparkline, the other a short moving average for the number.
 */
package com.example.truehelm

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.truehelm.ui.theme.backgroundNavy
import com.example.truehelm.ui.theme.mutedLabel
import com.example.truehelm.ui.theme.sogTeal
import de.ixdevan.compass.CogUnavailable
import de.ixdevan.compass.CompassColors
import de.ixdevan.compass.CompassReading
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Multiplying metres per second by this gives knots; for example 5 m/s becomes about 9.72 kn.
 */
private const val METERS_PER_SECOND_TO_KNOTS = 1.9438446f
/**
 * SpeedSmoother ignores a location update whose reported speed accuracy is worse than this, and
 * keeps returning the previous average instead.
 */
private const val SPEED_ACCURACY_REJECT_THRESHOLD_MPS = 3f
/**
 * Floor for the speed accuracy used as the weight divisor, and also the accuracy assumed when an
 * update reports none, so such updates get the largest weight, 1 / 0.2 = 5.
 */
private const val SPEED_ACCURACY_MIN_MPS = 0.2f
/**
 * Number of accepted speed samples SpeedSmoother averages over; the oldest drops out first.
 */
private const val SPEED_SMOOTHING_SAMPLE_COUNT = 4
private val HEEL_SPARKLINE_STROKE_WIDTH = 3.dp
private val HEEL_SPARKLINE_GAP = 2.dp
private val HEEL_SPARKLINE_HEIGHT = 14.dp
/**
 * Total extra height below the heel number (gap plus sparkline), 16 dp; SpeedBlock reserves the
 * same space in landscape.
 */
private val HEEL_SPARKLINE_RESERVED_HEIGHT = HEEL_SPARKLINE_GAP + HEEL_SPARKLINE_HEIGHT
/**
 * The sparkline covers this much time; sampled every HEEL_SAMPLE_INTERVAL_MS, it holds about 50
 * points.
 */
private const val HEEL_HISTORY_WINDOW_MS = 10_000L
private const val HEEL_SAMPLE_INTERVAL_MS = 200L
/**
 * The heel number is recomputed at this period from samples taken every
 * HEEL_DISPLAY_SAMPLE_INTERVAL_MS over the last HEEL_DISPLAY_AVERAGE_WINDOW_MS, which gives about
 * ten samples per average.
 */
private const val HEEL_DISPLAY_UPDATE_INTERVAL_MS = 300L
private const val HEEL_DISPLAY_AVERAGE_WINDOW_MS = 800L
private const val HEEL_DISPLAY_SAMPLE_INTERVAL_MS = 80L
/**
 * The sparkline's vertical scale adds this fraction of the data range above and below, and never
 * spans less than HEEL_SPARKLINE_MIN_RANGE_DEGREES before padding.
 */
private const val HEEL_SPARKLINE_RANGE_PADDING_FACTOR = 0.2f
private const val HEEL_SPARKLINE_MIN_RANGE_DEGREES = 4f
// Condensed device font used for the large numeric readouts, one candidate per weight in use.
private val CondensedDigits = FontFamily(
    Font(DeviceFontFamilyName("sans-serif-condensed"), FontWeight.Black),
    Font(DeviceFontFamilyName("sans-serif-condensed"), FontWeight.Bold),
    Font(DeviceFontFamilyName("sans-serif-condensed"), FontWeight.SemiBold)
)

/**
 * compassReading supplies the magnetic heading and COG, and heelState the current heel.
 * gpsLocation goes only to the clock; the speed shown comes from this composable's own location
 * listener, not from gpsLocation.
 */
@Composable
fun HomeScreen(
    compassReading: CompassReading,
    headingSource: HeadingSource,
    onToggleHeadingSource: () -> Unit,
    gpsLocation: Location?,
    heelState: HeelState
) {
    val context = LocalContext.current
    // Seeded from the current grant, so an app that already holds permission skips the prompt; the
    // launcher callback later sets it true if either fine or coarse location was granted.
    var hasLocationPermission by remember { mutableStateOf(hasLocationPermission(context)) }
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        hasLocationPermission =
            permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    }

    // Keyed on Unit, so the automatic request runs once when the screen first enters composition;
    // later requests come only from the prompt button.
    LaunchedEffect(Unit) {
        if (!hasLocationPermission) {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    var speedKnots by remember { mutableFloatStateOf(0f) }
    // The smoother is remembered so its sample window survives recomposition.
    val speedSmoother = remember { SpeedSmoother() }
    val speedAverage = rememberSpeedAverage()

    // The location listener is composed only while permission is held. Granting permission starts
    // updates on the next recomposition, and if the flag turns false the effect leaves composition
    // and its dispose removes the listener.
    if (hasLocationPermission) {
        LocationUpdatesEffect { fix ->
            if (fix.hasSpeed()) {
                // Speed accuracy is read only on API 26 and later, and only when the location
                // carries it; otherwise it is null, which SpeedSmoother replaces with its fallback
                // accuracy.
                val accuracyMetersPerSecond =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && fix.hasSpeedAccuracy()) {
                        fix.speedAccuracyMetersPerSecond
                    } else {
                        null
                    }
                val smoothedSpeedMps = speedSmoother.addSample(
                    rawSpeedMetersPerSecond = fix.speed,
                    speedAccuracyMetersPerSecond = accuracyMetersPerSecond
                )
                // Worked example: accepted speeds of 2.0 m/s (weight 5) and 3.0 m/s (weight 2)
                // average to 16 / 7 ≈ 2.29 m/s, shown as about 4.44 kn.
                speedKnots = smoothedSpeedMps * METERS_PER_SECOND_TO_KNOTS
                // The average receives the already smoothed knots, stamped with wall-clock time.
                speedAverage.addSample(speedKnots, System.currentTimeMillis())
            }
        }
    }

    // The HEADING slot shows either the magnetic heading or the GPS course over ground (COG)
    // depending on the heading source, and the label follows the source. In COG mode without a
    // course the slot shows "--" and a small hint gives the reason.
    val headingLabel = if (headingSource == HeadingSource.COG) "COG" else "HEADING"

    // The prompt button reuses the same launcher and the same fine/coarse pair as the first-launch
    // request.
    NavigationDisplay(
        speedKnots = speedKnots,
        averageSpeedKnots = speedAverage.averageKnots,
        headingLabel = headingLabel,
        headingValueText = headingValueText(compassReading, headingSource),
        headingHint = headingHintText(compassReading, headingSource),
        onToggleHeadingSource = onToggleHeadingSource,
        heelDegrees = heelState.degrees,
        gpsLocation = gpsLocation,
        hasLocationPermission = hasLocationPermission,
        onRequestPermission = {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    )
}

/**
 * Rounds to whole degrees and folds the result into 0..359 with a double modulo, because Kotlin's
 * % keeps the sign. For example, -3.6 rounds to -4, giving (-4 + 360) % 360 = 356, and 359.6
 * rounds to 360 and becomes 0. COG without a value shows "--".
 */
private fun headingValueText(reading: CompassReading, source: HeadingSource): String =
    when (source) {
        HeadingSource.MAGNETIC -> (((reading.magneticHeadingDeg.roundToInt() % 360) + 360) % 360).toString()
        HeadingSource.COG -> reading.cogDeg?.let { (((it.roundToInt() % 360) + 360) % 360).toString() } ?: "--"
    }

/**
 * Returns a hint only in COG mode while no course is available, mapping the reason to a short
 * message. The three low-speed reasons share one text, and NO_PERMISSION or a null reason show
 * nothing.
 */
private fun headingHintText(reading: CompassReading, source: HeadingSource): String? =
    if (source == HeadingSource.COG && reading.cogDeg == null) {
        when (reading.cogUnavailable) {
            CogUnavailable.TOO_SLOW, CogUnavailable.NO_SPEED, CogUnavailable.NO_BEARING ->
                "NEEDS SPEED"
            CogUnavailable.NO_FIX -> "WAITING FOR GPS"
            CogUnavailable.BEARING_INACCURATE -> "NO GPS COURSE"
            CogUnavailable.COARSE_ONLY -> "NO PRECISE LOCATION"
            CogUnavailable.NO_PERMISSION, null -> null
        }
    } else {
        null
    }

/**
 * A grant of either precise or approximate location counts, matching the rule in HomeScreen's
 * launcher callback.
 */
fun hasLocationPermission(context: Context): Boolean {
    val fine = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    val coarse = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    return fine == PackageManager.PERMISSION_GRANTED ||
        coarse == PackageManager.PERMISSION_GRANTED
}

/**
 * Registers one listener with each of the GPS and network providers that is enabled when the
 * effect starts; a provider switched on later is not added until the effect restarts. Callers
 * compose this only while permission is held, and a SecurityException is still caught below.
 */
@SuppressLint("MissingPermission")
@Composable
private fun LocationUpdatesEffect(onLocation: (Location) -> Unit) {
    val context = LocalContext.current
    // Holding the callback in updated state lets the listener always call the newest lambda
    // without registering again on each recomposition.
    val currentOnLocation by rememberUpdatedState(onLocation)

    // Keyed on context, so a new context removes the old listener and registers a fresh one.
    DisposableEffect(context) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListener { fix -> currentOnLocation(fix) }
        val activeProviders = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
        ).filter { locationManager.isProviderEnabled(it) }

        try {
            // Each provider is asked for updates at most every 1000 ms or every 1 m of movement.
            // With both providers enabled, updates from both arrive at the same callback and feed
            // the same smoother.
            activeProviders.forEach { provider ->
                locationManager.requestLocationUpdates(
                    provider,
                    1_000L,
                    1f,
                    listener
                )
            }
        } catch (_: SecurityException) {
            // Only started while location permission is held; without it no updates are requested.
        }

        // One removeUpdates call detaches the listener from all providers it was registered with.
        onDispose { locationManager.removeUpdates(listener) }
    }
}

// Landscape lays the three readouts out side-by-side in a row; any other orientation stacks them
// in a column.
@Composable
private fun NavigationDisplay(
    speedKnots: Float,
    averageSpeedKnots: Float?,
    headingLabel: String,
    headingValueText: String,
    headingHint: String?,
    onToggleHeadingSource: () -> Unit,
    heelDegrees: Float,
    gpsLocation: Location?,
    hasLocationPermission: Boolean,
    onRequestPermission: () -> Unit
) {
    // Anything other than landscape, including portrait and undefined orientation, uses the
    // stacked column.
    val stacked = LocalConfiguration.current.orientation != Configuration.ORIENTATION_LANDSCAPE
    // Children of this Box draw in order, so the clock and the permission prompt sit above the
    // readouts.
    Box(modifier = Modifier.fillMaxSize().background(backgroundNavy).padding(24.dp)) {
        if (stacked) {
            // Stacked: heading, speed and heel spread evenly down the column.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Portrait uses 92 sp values and landscape 110 sp; each block scales its
                // degree-sign offsets, side text and sparkline width from this size.
                HeadingBlock(headingLabel, headingValueText, headingHint, 92.sp, onToggleHeadingSource)
                SpeedBlock(speedKnots, averageSpeedKnots, 92.sp)
                HeelBlock(heelDegrees, 92.sp)
            }
        } else {
            // Landscape: heading | speed | heel side-by-side across the full width.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                HeadingBlock(headingLabel, headingValueText, headingHint, 110.sp, onToggleHeadingSource)
                // Only the landscape SOG block reserves sparkline height, so its number lines up
                // with the heel number in the vertically centred row.
                SpeedBlock(speedKnots, averageSpeedKnots, 110.sp, reserveSparklineSpace = true)
                HeelBlock(heelDegrees, 110.sp)
            }
        }
        // GPS time anchored top-left, padded clear of the status bar.
        GpsClock(
            location = gpsLocation,
            modifier = Modifier
                .align(Alignment.TopStart)
                .windowInsetsPadding(WindowInsets.statusBars)
        )
        // The prompt shows while the flag is false and disappears once the launcher reports a
        // grant.
        if (!hasLocationPermission) {
            // Permission prompt pinned to the bottom of the screen.
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Location permission required",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(16.dp))
                Button(
                    onClick = onRequestPermission,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = backgroundNavy
                    )
                ) {
                    Text(text = "Grant location permission")
                }
            }
        }
    }
}

/**
 * SOG value split around its first non-digit character: [whole] digits, the [separator] itself
 * and the [fraction] digits after it.
 */
private data class SpeedParts(
    val whole: String,
    val separator: String,
    val fraction: String,
)

/**
 * Clamps to 0..99.9, then uses two decimals below 10 and one from 10 up, with Locale.US so the
 * separator is a dot. For example, 5.678 gives "5" "." "68", 12.34 gives "12" "." "3", 150 clamps
 * to "99.9", and a negative input becomes "0.00".
 */
private fun splitSpeed(speedKnots: Float): SpeedParts {
    val clamped = speedKnots.coerceIn(0f, 99.9f)
    val raw = if (clamped < 10f) "%.2f".format(Locale.US, clamped) else "%.1f".format(Locale.US, clamped)
    val sepIndex = raw.indexOfFirst { !it.isDigit() }
    /**
     * Without a non-digit character, the whole string is the whole part and the other two parts
     * are empty.
     */
    if (sepIndex == -1) return SpeedParts(raw, "", "")
    return SpeedParts(
        whole = raw.substring(0, sepIndex),
        separator = raw.substring(sepIndex, sepIndex + 1),
        fraction = raw.substring(sepIndex + 1),
    )
}

@Composable
private fun ReadoutLabel(text: String, color: Color = mutedLabel) {
    Text(
        text = text,
        color = color,
        fontSize = 24.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 4.sp
    )
}

@Composable
private fun SpeedBlock(
    speedKnots: Float,
    averageSpeedKnots: Float?,
    valueFontSize: TextUnit,
    reserveSparklineSpace: Boolean = false,
) {
    // Recomputed only when speedKnots changes.
    val parts = remember(speedKnots) { splitSpeed(speedKnots) }
    val digit = SpanStyle(
        color = sogTeal,
        fontSize = valueFontSize,
        fontWeight = FontWeight.Black,
        fontFamily = CondensedDigits,
    )
    // The smaller dot is pulled in with negative letter spacing; at 92 sp it is 59.8 sp tall with
    // -8.28 sp spacing, and the unit is 14.72 sp.
    val separator = SpanStyle(
        color = sogTeal,
        fontSize = valueFontSize * 0.65f,
        fontWeight = FontWeight.Black,
        fontFamily = CondensedDigits,
        letterSpacing = (-valueFontSize.value * 0.09f).sp,
    )
    val unit = SpanStyle(
        color = sogTeal,
        fontSize = valueFontSize * 0.16f,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
    )
    val live = buildAnnotatedString {
        withStyle(digit) { append(parts.whole) }
        withStyle(separator) { append(parts.separator) }
        withStyle(digit) { append(parts.fraction) }
        withStyle(unit) { append("kn") }
    }
    // Invisible reference item keeps the block at the width of a "88.8kn" reading.
    val reference = buildAnnotatedString {
        withStyle(digit.copy(color = Color.Transparent)) { append("88") }
        withStyle(separator.copy(color = Color.Transparent)) { append(".") }
        withStyle(digit.copy(color = Color.Transparent)) { append("8") }
        withStyle(unit.copy(color = Color.Transparent)) { append("kn") }
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        ReadoutLabel("SOG", color = sogTeal)
        // Both texts share one centred Box, so the Box takes the wider of the two and the live
        // value stays centred as narrower readings come and go.
        Box(contentAlignment = Alignment.Center) {
            Text(text = reference, softWrap = false, maxLines = 1)
            Text(text = live, softWrap = false, maxLines = 1)
        }
        AverageSpeedLine(averageSpeedKnots = averageSpeedKnots, valueFontSize = valueFontSize)
        if (reserveSparklineSpace) {
            Spacer(modifier = Modifier.height(HEEL_SPARKLINE_RESERVED_HEIGHT))
        }
    }
}

@Composable
private fun AverageSpeedLine(averageSpeedKnots: Float?, valueFontSize: TextUnit) {
    // Uses the same clamping and decimal rules as the live value, so 7.5 becomes "AVG 7.50"; a
    // null average shows "AVG --".
    val averageText = remember(averageSpeedKnots) {
        averageSpeedKnots?.let { value ->
            val parts = splitSpeed(value)
            "AVG ${parts.whole}${parts.separator}${parts.fraction}"
        } ?: "AVG --"
    }
    // A zero-height Box with unbounded wrapContentHeight lets the text hang below without adding
    // to the column's height, so the average line never shifts the number above it or the block's
    // centring.
    Box(
        modifier = Modifier.height(0.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Text(
            text = averageText,
            modifier = Modifier.wrapContentHeight(
                align = Alignment.Top,
                unbounded = true
            ),
            color = CompassColors.accent,
            fontSize = valueFontSize * 0.2f,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            softWrap = false,
            maxLines = 1
        )
    }
}

@Composable
private fun HeadingBlock(
    label: String,
    valueText: String,
    hint: String?,
    valueFontSize: TextUnit,
    onToggle: () -> Unit
) {
    // The block is the tap target that flips the HEADING slot between magnetic heading and GPS
    // course over ground. No ripple/indication so it stays a clean readout.
    val haptic = LocalHapticFeedback.current
    // A dedicated interaction source with indication = null is what suppresses the ripple.
    val interaction = remember { MutableInteractionSource() }
    // A tap switches the heading source, confirmed with a long-press haptic.
    Column(
        modifier = Modifier.clickable(interactionSource = interaction, indication = null) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onToggle()
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Compact label names the active slot (HEADING or COG).
        ReadoutLabel(label)
        // The degree sign is pulled left onto the last digit and nudged down slightly.
        val superDeg = valueFontSize.value * 0.16f
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The transparent reference and the live value overlap, so the slot keeps the width of
            // "999" and a two-digit or "--" value is centred in it.
            Box(contentAlignment = Alignment.Center) {
                // 999 widest case reserves the full-hundreds width; transparent so it never shows.
                Text(
                    text = "999",
                    color = Color.Transparent,
                    fontSize = valueFontSize,
                    fontWeight = FontWeight.Black,
                    fontFamily = CondensedDigits,
                    softWrap = false,
                    maxLines = 1
                )
                Text(
                    text = valueText,
                    color = Color.White,
                    fontSize = valueFontSize,
                    fontWeight = FontWeight.Black,
                    fontFamily = CondensedDigits,
                    softWrap = false,
                    maxLines = 1
                )
            }
            // At 92 sp the degree sign is shifted 14.72 dp left and 2.76 dp down; at 110 sp it
            // moves 17.6 dp left and 3.3 dp down.
            Text(
                text = "°",
                modifier = Modifier.offset(x = -superDeg.dp, y = (valueFontSize.value * 0.03f).dp),
                color = mutedLabel,
                fontSize = valueFontSize * 0.32f,
                fontWeight = FontWeight.SemiBold,
                fontFamily = CondensedDigits,
                softWrap = false,
                maxLines = 1
            )
        }
        // Out-of-flow hint: measured at its own natural width, but laid out with zero width and
        // centred on the number so it never widens this Column.
        Text(
            text = hint.orEmpty(),
            modifier = Modifier.layout { measurable, constraints ->
                val placeable = measurable.measure(
                    constraints.copy(minWidth = 0, maxWidth = Int.MAX_VALUE)
                )
                // Reporting zero width and placing the text left by half its own width centres it
                // on this item's x position, which the centred Column puts at its middle. A null
                // hint becomes an empty string, so this Text stays in the layout.
                layout(0, placeable.height) {
                    placeable.place(-placeable.width / 2, 0)
                }
            },
            color = mutedLabel,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.SansSerif,
            letterSpacing = 2.sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Keeps a snapshot list of heel samples covering the last HEEL_HISTORY_WINDOW_MS. The same
 * remembered list is returned every time, and its changes recompose readers such as HeelSparkline.
 */
@Composable
private fun rememberHeelHistory(heelDegrees: Float): List<HeelSample> {
    val history = remember { mutableStateListOf<HeelSample>() }
    // Updated state lets the loop read the newest heel value without restarting the effect.
    val latestHeelDegrees = rememberUpdatedState(heelDegrees)

    // One loop runs for the composition's lifetime: append a sample now, drop samples older than
    // the 10 s cutoff (a sample exactly at the cutoff stays), then wait 200 ms. The loop ends when
    // the effect is cancelled.
    LaunchedEffect(Unit) {
        while (isActive) {
            val now = System.currentTimeMillis()
            history.add(HeelSample(timeMillis = now, degrees = latestHeelDegrees.value))
            val cutoff = now - HEEL_HISTORY_WINDOW_MS
            while (history.isNotEmpty() && history.first().timeMillis < cutoff) {
                // Removing from the front keeps the list in time order, which the sparkline uses
                // for its first and last timestamps.
                history.removeAt(0)
            }
            delay(HEEL_SAMPLE_INTERVAL_MS)
        }
    }

    return history
}

/**
 * Returns a moving average of heel that changes at most every HEEL_DISPLAY_UPDATE_INTERVAL_MS,
 * starting from the first heel value seen.
 */
@Composable
private fun rememberSmoothedHeelForDisplay(heelDegrees: Float): Float {
    val latestHeelDegrees = rememberUpdatedState(heelDegrees)
    // This is a plain ArrayDeque, not snapshot state: filling it never recomposes anything, and
    // only the write to smoothedDegrees does.
    val samples = remember { ArrayDeque<HeelSample>() }
    var smoothedDegrees by remember { mutableFloatStateOf(heelDegrees) }

    // Sampler loop: every 80 ms, add the latest heel and drop samples older than 800 ms, keeping
    // about ten.
    LaunchedEffect(Unit) {
        while (isActive) {
            val now = System.currentTimeMillis()
            samples.addLast(HeelSample(timeMillis = now, degrees = latestHeelDegrees.value))
            val cutoff = now - HEEL_DISPLAY_AVERAGE_WINDOW_MS
            while (samples.isNotEmpty() && samples.first().timeMillis < cutoff) {
                samples.removeFirst()
            }
            delay(HEEL_DISPLAY_SAMPLE_INTERVAL_MS)
        }
    }

    // The averaging loop runs on its own 300 ms period and reads the deque the sampler fills. An
    // empty deque leaves the previous value in place.
    LaunchedEffect(Unit) {
        while (isActive) {
            if (samples.isNotEmpty()) {
                // Example: samples of 4, 5, 6 and 7 degrees average to 5.5, which the block rounds
                // to 6.
                smoothedDegrees = samples.map { it.degrees }.average().toFloat()
            }
            delay(HEEL_DISPLAY_UPDATE_INTERVAL_MS)
        }
    }

    return smoothedDegrees
}

@Composable
private fun HeelBlock(heelDegrees: Float, valueFontSize: TextUnit) {
    // The sparkline draws the raw 10 s history; the number shows a short moving average.
    val history = rememberHeelHistory(heelDegrees)
    val displayHeelDegrees = rememberSmoothedHeelForDisplay(heelDegrees)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        ReadoutLabel("HEEL")
        val superDeg = valueFontSize.value * 0.16f
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The transparent "-99" fixes the slot width, so shorter readings are centred within
            // it and do not move the degree sign's column.
            Box(contentAlignment = Alignment.Center) {
                // -99 reserves the widest heel reading; transparent so it never shows.
                Text(
                    text = "-99",
                    color = Color.Transparent,
                    fontSize = valueFontSize,
                    fontWeight = FontWeight.Black,
                    fontFamily = CondensedDigits,
                    softWrap = false,
                    maxLines = 1
                )
                // Only the whole-degree rounding of the smoothed value is shown; for example, -2.6
                // shows as -3.
                Text(
                    text = displayHeelDegrees.roundToInt().toString(),
                    color = Color.White,
                    fontSize = valueFontSize,
                    fontWeight = FontWeight.Black,
                    fontFamily = CondensedDigits,
                    softWrap = false,
                    maxLines = 1
                )
            }
            Text(
                text = "°",
                modifier = Modifier.offset(x = -superDeg.dp, y = (valueFontSize.value * 0.03f).dp),
                color = mutedLabel,
                fontSize = valueFontSize * 0.32f,
                fontWeight = FontWeight.SemiBold,
                fontFamily = CondensedDigits,
                softWrap = false,
                maxLines = 1
            )
        }
        Spacer(modifier = Modifier.height(HEEL_SPARKLINE_GAP))
        // The sparkline width is 85% of the value font size taken as dp: 78.2 dp at 92 sp and 93.5
        // dp at 110 sp.
        HeelSparkline(
            history = history,
            modifier = Modifier
                .width(valueFontSize.value.dp * 0.85f)
                .height(HEEL_SPARKLINE_HEIGHT)
        )
    }
}

/**
 * Draws a faint centre line first; then, with at least two samples, it draws the heel history
 * scaled to fit the area.
 */
@Composable
private fun HeelSparkline(history: List<HeelSample>, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // The centre line marks the middle of the drawing area, not zero heel, because the scale
        // below is fitted to the data.
        val midY = size.height / 2f
        drawLine(
            color = mutedLabel.copy(alpha = 0.30f),
            start = Offset(0f, midY),
            end = Offset(size.width, midY),
            strokeWidth = 1.dp.toPx()
        )
        if (history.size < 2) return@Canvas

        val min = history.minOf { it.degrees }
        val max = history.maxOf { it.degrees }
        // Example: heel between 10 and 12 degrees gives a range of 2, raised to 4; pad is 0.8, lo
        // is 9.2 and span is 5.6, so 12 degrees plots at y = h - (2.8 / 5.6) h, the vertical
        // centre.
        val range = (max - min).coerceAtLeast(HEEL_SPARKLINE_MIN_RANGE_DEGREES)
        val pad = range * HEEL_SPARKLINE_RANGE_PADDING_FACTOR
        val lo = min - pad
        // The floor keeps the later division by span finite.
        val span = (range + 2f * pad).coerceAtLeast(0.01f)
        val t0 = history.first().timeMillis
        // Time runs left to right from the first to the last sample; the 1 ms floor avoids
        // dividing by zero when two samples share a timestamp.
        val timeSpanMillis = (history.last().timeMillis - t0).coerceAtLeast(1L).toFloat()

        val path = Path()
        history.forEachIndexed { index, sample ->
            val x = ((sample.timeMillis - t0) / timeSpanMillis) * size.width
            // Canvas y grows downward, so the scaled heel is subtracted from the height to plot
            // larger values higher.
            val y = size.height - ((sample.degrees - lo) / span) * size.height
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }

        drawPath(
            path = path,
            color = sogTeal,
            style = Stroke(width = HEEL_SPARKLINE_STROKE_WIDTH.toPx(), cap = StrokeCap.Round)
        )
    }
}

// Moving average of GPS speed over the last few fixes, weighted by the inverse of the reported
// speed accuracy; fixes with too poor an accuracy are skipped.
private class SpeedSmoother(
    private val windowSize: Int = SPEED_SMOOTHING_SAMPLE_COUNT,
    private val accuracyRejectThresholdMetersPerSecond: Float = SPEED_ACCURACY_REJECT_THRESHOLD_MPS,
    private val accuracyUnknownFallbackMetersPerSecond: Float = SPEED_ACCURACY_MIN_MPS
) {
    /**
     * Each entry pairs a raw speed in m/s with its weight; the deque holds at most windowSize
     * entries, oldest first.
     */
    private val samples = ArrayDeque<Pair<Float, Float>>()

    /**
     * Returns the weighted average after considering the new speed. A speed whose accuracy exceeds
     * the reject threshold is not stored, and the current average is returned unchanged, which is
     * 0 if nothing has been accepted yet.
     */
    fun addSample(
        rawSpeedMetersPerSecond: Float,
        speedAccuracyMetersPerSecond: Float?
    ): Float {
        if (
            speedAccuracyMetersPerSecond != null &&
            speedAccuracyMetersPerSecond > accuracyRejectThresholdMetersPerSecond
        ) {
            return average()
        }

        // The weight is the inverse of the accuracy floored at 0.2 m/s. Accuracy 0.5 gives 2,
        // accuracy 0.1 is raised to 0.2 and gives 5, and a missing accuracy uses the fallback,
        // which also gives 5 with the defaults.
        val confidenceScore = 1f / (
            speedAccuracyMetersPerSecond?.coerceAtLeast(SPEED_ACCURACY_MIN_MPS)
                ?: accuracyUnknownFallbackMetersPerSecond
            )

        return if (confidenceScore == 0f) {
            average()
        } else {
            // The new sample is appended first and the deque trimmed after, so a fifth accepted
            // speed pushes out the oldest of four.
            samples.addLast(rawSpeedMetersPerSecond to confidenceScore)
            while (samples.size > windowSize) {
                samples.removeFirst()
            }
            average()
        }
    }

    /**
     * Divides the sum of speed times weight by the sum of weights, computed in Double and then
     * converted to Float. It returns 0 with no samples, which also avoids dividing by zero.
     */
    private fun average(): Float {
        if (samples.isEmpty()) return 0f
        return samples.sumOf { (speedMetersPerSecond, confidenceScore) ->
            speedMetersPerSecond.toDouble() * confidenceScore.toDouble()
        }.toFloat() / samples.sumOf { (_, confidenceScore) ->
            confidenceScore.toDouble()
        }.toFloat()
    }
}

/*
 * Runs the start-line screen. A location effect and the compass heading feed StartLineState, and
 * this composable turns the state's derived values (line, bias, distance, time to burn and wind)
 * into text. Button taps are routed back to the state's setters. A ping for each line end is a
 * request held in local state; a PingEffect fulfils it, stores the result and clears the request,
 * which re-enables that end's button. A once-a-second clock drives the stale-fix and stale-wind
 * warnings, and the timer reaching FINISHED releases a manually set target speed.
 */
package com.example.truehelm

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.truehelm.ui.theme.backgroundNavy
import com.example.truehelm.ui.theme.mutedLabel
import com.example.truehelm.ui.theme.signalRed
import de.ixdevan.compass.CompassReading
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Boat length the − / + buttons start from while none is set. */
private const val DEFAULT_BOAT_LENGTH_METERS = 6.0

/**
 * The start-line screen: pings both line ends, takes the wind from the compass heading and shows
 * line length, bias, distance to the line, time to burn and target speed from [StartLineState].
 */
@Composable
fun StartScreen(
    startLineState: StartLineState,
    timerState: RegattaTimerState,
    compassReading: CompassReading,
    compassLocation: Location?,
) {
    val state = startLineState
    // Always enabled, so the line state gets location for as long as this screen is composed.
    StartLineLocationEffect(state, enabled = true)

    // Reruns on any change of heading or of the true-north setting and hands both to the state.
    LaunchedEffect(compassReading.magneticHeadingDeg, compassReading.trueNorth) {
        state.onHeading(compassReading.magneticHeadingDeg.toDouble(), compassReading.trueNorth)
    }

    // The manual target speed only applies to this start.
    LaunchedEffect(timerState.phase) {
        // Runs on each phase change, but only entering FINISHED releases the manual target.
        if (timerState.phase == TimerPhase.FINISHED) state.releaseManualTargetSpeedAfterStart()
    }

    // A non-null request means a ping for that end is pending; its button shows PINGING… and stays
    // disabled.
    var pinRequest by remember { mutableStateOf<PingRequest?>(null) }
    var committeeRequest by remember { mutableStateOf<PingRequest?>(null) }
    // Each end has its own request and effect, so both ends can be pinged at once without one
    // cancelling the other.
    PingEffect(state, pinRequest) { end, ping ->
        state.setPing(end, ping)
        pinRequest = null
    }
    PingEffect(state, committeeRequest) { end, ping ->
        state.setPing(end, ping)
        committeeRequest = null
    }

    // Fix and wind ages are time-based, so they are re-read every second.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so the loop starts once and is cancelled when the screen leaves composition.
    LaunchedEffect(Unit) {
        while (isActive) {
            now = System.currentTimeMillis()
            delay(1000L)
        }
    }

    val wind = state.trueWindDirection
    val boatLength = state.boatLengthMeters
    // The target is held in metres per second and shown in knots.
    val targetKnots = state.targetSpeedMetersPerSecond / KNOTS_TO_METERS_PER_SECOND
    // PingEffect reports nothing without any position, so pinging needs a fix; once a position
    // exists every ping ends with a result and clears its request.
    val canPing = state.position != null

    val bias = state.bias
    // The advantage is shown in boat lengths only when that toggle is on and a length is set, e.g.
    // 12 m with a 6 m boat reads +2.0 BL; otherwise it is shown in metres.
    val biasText = if (state.isBiasMeaningful && bias != null) {
        val advantage = if (state.showBoatLengths && boatLength != null) {
            "%.1f BL".format(Locale.US, bias.advantageMeters / boatLength)
        } else {
            "%.0f m".format(Locale.US, bias.advantageMeters)
        }
        "${bias.favouredEnd} %.0f° +$advantage".format(Locale.US, abs(bias.angleDegrees))
    } else null
    val distanceText = state.distanceToLine?.let {
        // An unknown side adds no word, e.g. 35 m, while true gives 35 m BEHIND.
        val side = when (it.isBehindLine) {
            true -> " BEHIND"
            false -> " OVER"
            null -> ""
        }
        "%.0f m$side".format(Locale.US, it.meters)
    }
    // A null from timeToBurn leaves the readout showing --.
    val burnText = state.timeToBurn(timerState.remainingSeconds)?.let {
        "%.0f s".format(Locale.US, it.seconds)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundNavy)
            .windowInsetsPadding(WindowInsets.statusBars)
            .verticalScroll(rememberScrollState())
            .padding(start = 24.dp, top = BRAND_MARK_RESERVED_HEIGHT, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GpsClock(
            location = compassLocation,
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )

        // Wind staleness is checked only once a wind is set, so a missing wind never raises that
        // warning.
        if (state.fixAgeMillis(now) > FIX_STALE_MS) Warning("GPS FIX STALE")
        if (wind != null && state.windAgeMillis(now) > WIND_STALE_MS) Warning("WIND STALE")

        Readout("LINE", state.line?.let { "%.0f m".format(Locale.US, it.lengthMeters) })
        Readout("BIAS", biasText)
        Readout("DISTANCE", distanceText)
        Readout("TIME TO BURN", burnText)
        Readout("WIND", wind?.let { "%.0f°".format(Locale.US, it) })

        // The request records the end and the tap time; the button stays disabled without a
        // position or while that end is pending.
        PrimaryActionButton(
            label = if (pinRequest != null) "PINGING…" else "PING PIN",
            modifier = Modifier.fillMaxWidth(),
            enabled = canPing && pinRequest == null,
        ) { pinRequest = PingRequest(LineEnd.PIN, System.currentTimeMillis()) }
        PrimaryActionButton(
            label = if (committeeRequest != null) "PINGING…" else "PING COMMITTEE",
            modifier = Modifier.fillMaxWidth(),
            enabled = canPing && committeeRequest == null,
        ) { committeeRequest = PingRequest(LineEnd.COMMITTEE, System.currentTimeMillis()) }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SecondaryActionButton("SET WIND", Modifier.weight(2f)) { state.captureWindFromHeading() }
            // The raw sum is passed on, e.g. 358 + 5 gives 363, so wrapping into 0..360 is left to
            // setWindDirection.
            SecondaryActionButton("\u2212", Modifier.weight(1f), enabled = wind != null) {
                if (wind != null) state.setWindDirection(wind - 5.0)
            }
            SecondaryActionButton("+", Modifier.weight(1f), enabled = wind != null) {
                if (wind != null) state.setWindDirection(wind + 5.0)
            }
        }

        SecondaryActionButton(
            "CLEAR LINE",
            Modifier.fillMaxWidth(),
            tint = signalRed,
            backgroundColor = signalRed.copy(alpha = 0.08f),
        ) { state.clearLine() }

        // The tack angle moves in 2° steps.
        Adjuster(
            "TACK",
            "%.0f°".format(Locale.US, state.tackAngleDegrees),
            onMinus = { state.setTackAngle(state.tackAngleDegrees - 2.0) },
            onPlus = { state.setTackAngle(state.tackAngleDegrees + 2.0) },
        )
        // With no boat length set, the first tap starts from 6 m: − sets 5.5 m and + sets 6.5 m.
        Adjuster(
            "BOAT",
            boatLength?.let { "%.1f m".format(Locale.US, it) },
            onMinus = { state.setBoatLength((boatLength ?: DEFAULT_BOAT_LENGTH_METERS) - 0.5) },
            onPlus = { state.setBoatLength((boatLength ?: DEFAULT_BOAT_LENGTH_METERS) + 0.5) },
        )
        // Steps of 0.1 kn from the current target, rounded to the tenth.
        val targetTenths = (targetKnots * 10).roundToInt()
        // Steps start from the rounded tenth, e.g. 5.04 kn rounds to 50 tenths, so − passes 4.9
        // and + passes 5.1.
        Adjuster(
            "TARGET",
            "%.1f kn ${state.targetSpeedSource}".format(Locale.US, targetKnots),
            onMinus = { state.setManualTargetSpeed((targetTenths - 1) / 10.0) },
            onPlus = { state.setManualTargetSpeed((targetTenths + 1) / 10.0) },
        )
        // Disabled without a boat length, since the advantage in boat lengths divides by it.
        SecondaryActionButton(
            if (state.showBoatLengths) "ADVANTAGE IN BL" else "ADVANTAGE IN M",
            Modifier.fillMaxWidth(),
            enabled = boatLength != null,
        ) { state.toggleAdvantageUnit() }
    }
}

/**
 * A null value shows as --.
 */
@Composable
private fun Readout(label: String, value: String?) {
    Column {
        Text(label, color = mutedLabel, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        Text(value ?: "--", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun Warning(text: String) {
    Text(text, color = signalRed, fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

/** A label and value with − / + buttons. */
@Composable
private fun Adjuster(label: String, value: String?, onMinus: () -> Unit, onPlus: () -> Unit) {
    // Weights of 2:1:1 give the label and value half the row and each button a quarter.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(2f)) {
            Text(label, color = mutedLabel, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Text(value ?: "--", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        SecondaryActionButton("\u2212", Modifier.weight(1f), height = 52.dp, fontSize = 28.sp, onClick = onMinus)
        SecondaryActionButton("+", Modifier.weight(1f), height = 52.dp, fontSize = 28.sp, onClick = onPlus)
    }
}

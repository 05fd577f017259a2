/*
 * Lays out the wind-shift tool. Location and magnetometer headings are fed into a
 * ShiftTrackerState, and its shiftState is shown as a status line, readouts and a chart of true
 * wind direction over time. Buttons set or reset the reference heading per tack and tune the
 * smoothing window, dead band and automatic referencing. Every button only calls a method on the
 * state, and every value shown is read back from it.
 */
package com.example.truehelm

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.truehelm.ui.theme.backgroundNavy
import com.example.truehelm.ui.theme.mutedLabel
import com.example.truehelm.ui.theme.signalRed
import com.example.truehelm.ui.theme.sogTeal
import de.ixdevan.compass.CompassReading
import java.util.Locale
import kotlin.math.abs

/** Experimental wind-shift screen: readouts of [ShiftTrackerState], reference buttons and tuning. */
@Composable
fun ShiftTrackingScreen(state: ShiftTrackerState, compassReading: CompassReading) {
    // Always enabled here, so the tracker's location effect runs for as long as this screen is
    // composed.
    ShiftTrackerLocationEffect(state, enabled = true)
    // The reading's 0° placeholder is not a heading: only what the magnetometer measured is fed.
    LaunchedEffect(compassReading.magneticHeadingDeg, compassReading.measuredFieldUt) {
        // Runs on each change of heading or measured field, so the same heading is not fed twice
        // in a row.
        if (compassReading.measuredFieldUt != null) state.onHeading(compassReading.magneticHeadingDeg)
    }

    // Read once, so every readout below comes from the same snapshot.
    val s = state.shiftState

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundNavy)
            .windowInsetsPadding(WindowInsets.statusBars)
            .verticalScroll(rememberScrollState())
            // Top padding leaves room for the brand mark.
            .padding(start = 16.dp, top = BRAND_MARK_RESERVED_HEIGHT, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "SHIFT",
            color = mutedLabel,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp,
        )
        Text(
            "${s.status.name} ${"%+d°".format(Locale.US, s.shiftDeg)}",
            color = Color.White,
            fontSize = 40.sp,
            fontWeight = FontWeight.Black,
        )
        // The warning line appears only while the state flags the compass.
        if (s.compassSuspect) {
            Text("COMPASS SUSPECT – check heading", color = signalRed, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }

        Readout("TACK", s.tack.name)
        Readout("HEADING", formatDeg(s.smoothedHeadingDeg))
        // A reference without a source shows -- in place of the source name.
        Readout("REF PORT", "${formatDeg(s.referencePortDeg)} ${s.referencePortSource?.name ?: "--"}")
        Readout("REF STBD", "${formatDeg(s.referenceStbdDeg)} ${s.referenceStbdSource?.name ?: "--"}")
        Readout("TWD", formatDeg(s.twdDeg))
        Readout("TWD 10 MIN", formatDeg(s.twdMean10MinDeg))
        Readout("TACK ANGLE", formatDeg(s.tackAngleDeg))

        // Gets the whole TWD history; the chart decides how to scale it.
        TwdChart(
            history = s.twdHistory,
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp),
        )

        Spacer(Modifier.height(8.dp))
        // Each button calls the state's reference method for one tack; which heading is stored is
        // decided by the state.
        ButtonRow(
            "SET PORT" to { state.setReference(Tack.PORT) },
            "SET STBD" to { state.setReference(Tack.STARBOARD) },
        )
        ButtonRow(
            "RESET PORT" to { state.resetReference(Tack.PORT) },
            "RESET STBD" to { state.resetReference(Tack.STARBOARD) },
        )
        ButtonRow("RESET ALL" to { state.resetAllReferences() })

        Spacer(Modifier.height(8.dp))
        // The smoothing window is shown in whole seconds.
        Readout("SMOOTHING", "%.0f s".format(Locale.US, state.smoothingWindowSec))
        // Steps of 5 s are requested as raw values, so any limits are left to
        // changeSmoothingWindowSec.
        ButtonRow(
            "\u2212" to { state.changeSmoothingWindowSec(state.smoothingWindowSec - 5) },
            "+" to { state.changeSmoothingWindowSec(state.smoothingWindowSec + 5) },
        )
        Readout("DEAD BAND", "%.0f°".format(Locale.US, state.deadBandDeg))
        // Steps of 1° are requested as raw values, so any limits are left to changeDeadBandDeg.
        ButtonRow(
            "\u2212" to { state.changeDeadBandDeg(state.deadBandDeg - 1) },
            "+" to { state.changeDeadBandDeg(state.deadBandDeg + 1) },
        )
        // The label shows the current mode, and a tap asks for the opposite one.
        ButtonRow(
            (if (state.autoReferenceEnabled) "AUTO REF ON" else "AUTO REF OFF") to
                { state.changeAutoReferenceEnabled(!state.autoReferenceEnabled) },
        )
    }
}

@Composable
private fun Readout(label: String, value: String) {
    // The label's weight takes the spare width, which pushes the value to the right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = mutedLabel,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
        Text(value, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun ButtonRow(vararg buttons: Pair<String, () -> Unit>) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every button gets equal weight, so one button fills the row and two split it in half.
        buttons.forEach { (label, onClick) ->
            SecondaryActionButton(
                label,
                modifier = Modifier.weight(1f),
                height = 48.dp,
                fontSize = 15.sp,
                onClick = onClick,
            )
        }
    }
}

/** TWD over time, drawn as deltas from the first point so a pass through north stays continuous. */
@Composable
private fun TwdChart(history: List<TwdPoint>, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // The midline stands for a zero delta from the first TWD value.
        val midY = size.height / 2f
        drawLine(
            color = mutedLabel.copy(alpha = 0.30f),
            start = Offset(0f, midY),
            end = Offset(size.width, midY),
            strokeWidth = 1.dp.toPx(),
        )
        // The midline is drawn even when the history is too short for a line.
        if (history.size < 2) return@Canvas

        val first = history.first().twdDeg
        // Each value becomes a signed delta in -180..180 from the first, e.g. 355° after 5° gives -10.
        val deltas = history.map { ((it.twdDeg - first) % 360f + 540f) % 360f - 180f }
        // Symmetric around the midline, at least ±10°.
        val range = deltas.maxOf { abs(it) }.coerceAtLeast(10f)
        val t0 = history.first().timestampMs
        // At least 1 ms, so a history whose timestamps are all equal does not divide by zero.
        val span = (history.last().timestampMs - t0).coerceAtLeast(1L).toFloat()

        val path = Path()
        history.forEachIndexed { index, point ->
            val x = ((point.timestampMs - t0) / span) * size.width
            // Positive deltas plot above the midline, e.g. +5 with range 10 lands halfway from the
            // midline to the top edge.
            val y = midY - (deltas[index] / range) * midY
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path = path, color = sogTeal, style = Stroke(width = 2.dp.toPx()))
    }
}

/** Whole degrees, "--" when missing. */
private fun formatDeg(value: Float?): String = value?.let { "%.0f°".format(Locale.US, it) } ?: "--"

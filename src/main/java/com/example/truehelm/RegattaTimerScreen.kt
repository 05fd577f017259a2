/*
 * Draws the race timer from a RegattaTimerState and sends every button press back to it as calls
 * to changeDuration, start, pause, reset or syncToNextMinute. Each layout reads phase,
 * remainingSeconds and durationMinutes from the state. The device orientation picks a portrait or
 * a landscape layout. Both layouts use the same private pieces: duration row, digits, start and
 * reset row, and sync button. Two animations sit on top: a full-screen flash restarted whenever
 * signalTick changes, and a short scale pulse on the digits during the final seconds.
 */
package com.example.truehelm

import android.content.res.Configuration
import android.location.Location
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.truehelm.ui.theme.backgroundNavy
import com.example.truehelm.ui.theme.mutedLabel
import com.example.truehelm.ui.theme.signalRed
import com.example.truehelm.ui.theme.sogTeal

/**
 * Width of the right-hand controls column in landscape; the left cell takes whatever width remains
 * through its weight.
 */
private val LANDSCAPE_CONTROLS_WIDTH = 220.dp
/**
 * The digits pulse only while remainingSeconds is between 1 and this value inclusive, so 0 never
 * pulses.
 */
private const val PULSE_FINAL_SECONDS = 20
/**
 * Each pulse snaps the digits to 6% larger, then eases back to normal size over PULSE_DURATION_MS.
 */
private const val PULSE_PEAK_SCALE = 1.06f
private const val PULSE_DURATION_MS = 180
private const val RUNNING_CLOCK_ALPHA = 0.55f

/**
 * The race-timer screen.
 *
 * All timing logic lives in [RegattaTimerState]; this composable only renders it, flashing the
 * screen white whenever the state's signal tick changes. A GPS clock driven by [location] sits in
 * the top corner.
 */
@Composable
fun RegattaTimerScreen(
    state: RegattaTimerState,
    location: Location?,
    modifier: Modifier = Modifier,
) {
    // Flash the whole screen white at each sequence signal. Keyed on signalTick; nothing flashes
    // while no signal mark has been recorded.
    val flash = remember { Animatable(0f) }
    // The effect restarts whenever signalTick changes, which cancels any fade still running, so a
    // new signal always starts again from full brightness.
    LaunchedEffect(state.signalTick) {
        if (state.lastSignalMark == null) return@LaunchedEffect
        // The overlay alpha is 0.85 × flash.value, so the flash starts at 0.85 and fades to 0 over
        // 600 ms.
        flash.snapTo(1f)
        flash.animateTo(0f, tween(600))
    }

    // Finished turns the digits red and disables START.
    val finished = state.phase == TimerPhase.FINISHED
    // This is read from LocalConfiguration, so a rotation recomposes the screen and swaps the
    // layout.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Corner clock colour: dimmed to RUNNING_CLOCK_ALPHA while a sequence runs, white otherwise.
    val topClockColor: Color =
        if (state.phase == TimerPhase.RUNNING) mutedLabel.copy(alpha = RUNNING_CLOCK_ALPHA) else Color.White

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundNavy),
        contentAlignment = Alignment.TopStart,
    ) {
        // In landscape the corner clock sits inside the left column, so location and the clock
        // colour are passed down. In portrait it is overlaid on this Box instead.
        if (landscape) {
            LandscapeTimerContent(state, finished, location, topClockColor)
        } else {
            PortraitTimerContent(state, finished)
            // Corner clock, top-start, kept below the status bar.
            GpsClock(
                location = location,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(start = 24.dp, top = 24.dp),
                color = topClockColor,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Signal flash — full-screen white, drawn last so it covers everything; peak opacity is
        // capped at 0.85.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.White.copy(alpha = 0.85f * flash.value))
        )
    }
}

/** Portrait layout: a centred vertical stack. */
@Composable
private fun PortraitTimerContent(state: RegattaTimerState, finished: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The duration row stays in the layout even when hidden, so the digits below it do not
        // jump when the phase leaves IDLE.
        DurationControls(state, 58.dp, 16.dp, Modifier.fillMaxWidth())
        Spacer(Modifier.height(32.dp))
        TimerDigits(state, finished, fontSize = 92.sp)
        Spacer(Modifier.height(56.dp))
        TimerControls(state, finished, 66.dp)
        Spacer(Modifier.height(16.dp))
        SyncButton(state, 58.dp)
    }
}

/**
 * Landscape layout: a [Row] whose left cell hosts a [Column] (clock pinned above, countdown digits
 * centred in the remainder via a weighted Box) and whose right column holds the controls,
 * [LANDSCAPE_CONTROLS_WIDTH] wide. The sync button spans the bottom.
 */
@Composable
private fun LandscapeTimerContent(
    state: RegattaTimerState,
    finished: Boolean,
    location: Location?,
    topClockColor: Color,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The weight gives this Row all the height left after the sync button is measured.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // LEFT cell: clock pinned at the top, countdown digits centred in the space under it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Clock pinned top-left, kept below the status bar.
                GpsClock(
                    location = location,
                    modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars),
                    color = topClockColor,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The weight gives this Box only the height under the clock, so the digits are
                // centred in that remainder and not in the whole cell.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    TimerDigits(state, finished, fontSize = 130.sp)
                }
            }

            Spacer(Modifier.width(32.dp))

            // RIGHT column: the controls (compact), same callbacks as portrait's.
            Column(
                modifier = Modifier.width(LANDSCAPE_CONTROLS_WIDTH),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The landscape layout uses the same state calls as portrait, only with smaller
                // heights and spacing.
                DurationControls(state, 56.dp, 12.dp, Modifier.fillMaxWidth())
                TimerControls(state, finished, 56.dp, spacing = 12.dp)
            }
        }

        // The sync button is outside the Row, so it spans the full width under both columns.
        SyncButton(state, 52.dp)
    }
}

/**
 * Draws the minus/plus buttons that change durationMinutes. The row can be pressed only in IDLE,
 * and each button only while its bound is not yet reached.
 */
@Composable
private fun DurationControls(
    state: RegattaTimerState,
    buttonHeight: Dp,
    spacing: Dp,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    val idle = state.phase == TimerPhase.IDLE
    // One lambda builds both buttons. The allowed flag enforces the bounds: at MAX_TIMER_MINUTES
    // "+" is disabled while "−" stays enabled.
    val pressDuration: @Composable (String, Int, Boolean, Modifier) -> Unit =
        { label, delta, allowed, buttonModifier ->
            SecondaryActionButton(
                label = label,
                modifier = buttonModifier,
                height = buttonHeight,
                fontSize = 34.sp,
                enabled = idle && allowed,
            ) {
                // A long-press haptic confirms each step before the state changes.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                state.changeDuration(delta)
            }
        }
    // Alpha 0 hides the row but keeps its size. The buttons are also disabled outside IDLE, so
    // presses on the invisible row do nothing.
    Row(
        modifier = modifier.alpha(if (idle) 1f else 0f),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top,
    ) {
        // The label is the Unicode minus sign, not a hyphen, so it matches the width of "+".
        pressDuration("\u2212", -1, state.durationMinutes > MIN_TIMER_MINUTES, Modifier.weight(1f))
        pressDuration("+", 1, state.durationMinutes < MAX_TIMER_MINUTES, Modifier.weight(1f))
    }
}

@Composable
private fun TimerDigits(state: RegattaTimerState, finished: Boolean, fontSize: TextUnit) {
    val pulse = remember { Animatable(1f) }
    // Keyed on remainingSeconds, so every new value restarts the effect and cancels a pulse still
    // in progress.
    LaunchedEffect(state.remainingSeconds) {
        val remaining = state.remainingSeconds
        // Example: at 15 seconds left a pulse fires; at 21 or 0 nothing happens and the scale
        // stays where it was.
        if (remaining in 1..PULSE_FINAL_SECONDS) {
            pulse.snapTo(PULSE_PEAK_SCALE)
            pulse.animateTo(1f, tween(PULSE_DURATION_MS))
        }
    }
    // Monospace glyphs keep the text width constant as the digits change.
    Text(
        text = formatCountdown(state.remainingSeconds),
        color = if (finished) signalRed else Color.White,
        fontSize = fontSize,
        fontWeight = FontWeight.Black,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.graphicsLayer {
            // Scaling in graphicsLayer changes only how the text is drawn, not its measured size,
            // so neighbouring controls never move during a pulse.
            scaleX = pulse.value
            scaleY = pulse.value
        },
    )
}

@Composable
private fun TimerControls(state: RegattaTimerState, finished: Boolean, buttonHeight: Dp, spacing: Dp = 16.dp) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top,
    ) {
        // Label and action both come from phase. RUNNING shows PAUSE and calls pause(); any other
        // phase shows START and calls start().
        SecondaryActionButton(
            label = if (state.phase == TimerPhase.RUNNING) "PAUSE" else "START",
            modifier = Modifier.weight(1f),
            height = buttonHeight,
            enabled = !finished,
            onClick = { if (state.phase == TimerPhase.RUNNING) state.pause() else state.start() },
        )
        // RESET has no enabled condition, so it is the only timer control here that still works in
        // FINISHED.
        SecondaryActionButton(
            label = "RESET",
            modifier = Modifier.weight(1f),
            height = buttonHeight,
            onClick = { state.reset() },
        )
    }
}

@Composable
private fun SyncButton(state: RegattaTimerState, buttonHeight: Dp) {
    // Syncing is offered only while a sequence is RUNNING or PAUSED.
    val syncable = state.phase == TimerPhase.RUNNING || state.phase == TimerPhase.PAUSED
    // The disabled colours match the enabled ones, so a disabled button looks the same but ignores
    // taps.
    Button(
        onClick = { state.syncToNextMinute() },
        modifier = Modifier
            .fillMaxWidth()
            .height(buttonHeight),
        enabled = syncable,
        shape = ActionButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = sogTeal,
            contentColor = backgroundNavy,
            disabledContainerColor = sogTeal,
            disabledContentColor = backgroundNavy,
        ),
    ) {
        // One unwrapped line keeps the label from breaking in the shorter landscape button.
        Text(
            text = "GPS SYNC",
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            softWrap = false,
        )
    }
}

/** Renders [totalSeconds] as zero-padded `MM:SS`. */
private fun formatCountdown(totalSeconds: Int): String {
    // Example: 305 gives 5 minutes and 5 seconds, so "05:05". Minutes are not capped, so 3600
    // gives "60:00".
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "%02d:%02d".format(minutes, seconds)
}

package com.example.ixdevan

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

const val DEFAULT_TIMER_MINUTES = 5
const val MIN_TIMER_MINUTES = 1
const val MAX_TIMER_MINUTES = 10
private const val TEN_SECOND_DOUBLE_BEEP_AT = 10

/** Remaining-seconds marks for the start signals (5, 4 and 1 minutes, then zero). */
internal val SIGNAL_MARKS_SECONDS = listOf(300, 240, 60, 0)

private const val FINAL_COUNTDOWN_BEEP_SECONDS = 20

private const val PREFS_NAME = "regatta_timer"
private const val KEY_DURATION_MINUTES = "duration_minutes"

@Composable
fun rememberRegattaTimerState(): RegattaTimerState {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }
    val state = remember {
        RegattaTimerState(
            prefs.getInt(KEY_DURATION_MINUTES, DEFAULT_TIMER_MINUTES)
        )
    }
    val toneGenerator = remember { ToneGenerator(AudioManager.STREAM_ALARM, 100) }
    DisposableEffect(Unit) {
        // Frees the tone generator's resources when this leaves composition.
        onDispose { toneGenerator.release() }
    }
    // Also runs on first composition, writing back the value just read.
    LaunchedEffect(state.durationMinutes) {
        prefs.edit().putInt(KEY_DURATION_MINUTES, state.durationMinutes).apply()
    }
    // Tick every 200 ms while running.
    LaunchedEffect(state.phase) {
        while (state.phase == TimerPhase.RUNNING) {
            state.tick()
            delay(200L)
        }
    }
    // Keyed on a counter rather than the mark, so the effect reruns for every signal; the zero
    // mark gets a longer, distinct tone.
    LaunchedEffect(state.signalTick) {
        state.lastSignalMark?.let { mark ->
            val final = mark == 0
            toneGenerator.startTone(
                if (final) ToneGenerator.TONE_PROP_BEEP2 else ToneGenerator.TONE_PROP_BEEP,
                if (final) 700 else 300,
            )
        }
    }
    LaunchedEffect(state.secondBeepTick) {
        // The counter starts at 0, so the first composition plays no beep.
        if (state.secondBeepTick == 0) return@LaunchedEffect
        // Countdown beep; a double beep at the 10 s mark.
        if (
            state.lastSecondBeepAt == TEN_SECOND_DOUBLE_BEEP_AT
        ) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
            // The pause outlasts the 120 ms tone, so the second startTone, which would replace a
            // still-playing tone, is heard as a separate beep.
            delay(180L)
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
        } else {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
        }
    }
    return state
}

package com.example.truehelm

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlin.math.ceil
import kotlinx.coroutines.delay

/**
 * State of the start sequence countdown.
 *
 * The timer keeps an **absolute target instant** (wall clock): every [tick] recomputes
 * `remaining = ceil((target - now) / 1000)`. Drift- and burst-free — and readable from outside
 * as `remainingSeconds` plus the target timestamp.
 *
 * [clock] is injectable so tests can run against a fake clock.
 */
class RegattaTimerState(
    initialDurationMinutes: Int = DEFAULT_TIMER_MINUTES,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    var phase by mutableStateOf(TimerPhase.IDLE)
        private set

    /** Set duration in minutes; only changeable while idle. */
    var durationMinutes by mutableIntStateOf(initialDurationMinutes.coerceIn(MIN_TIMER_MINUTES, MAX_TIMER_MINUTES))
        private set

    /** Seconds still on the clock; at start = set duration in seconds. */
    var remainingSeconds by mutableIntStateOf(durationMinutes * 60)
        private set

    /** Last signal mark reached in this run. */
    var lastSignalMark by mutableStateOf<Int?>(null)
        private set

    /** Counter that bumps on every new signal. */
    var signalTick by mutableIntStateOf(0)
        private set

    /** Counter that bumps on every single-second beep. */
    var secondBeepTick by mutableIntStateOf(0)
        private set

    /** Last second that recorded a beep in this run. */
    var lastSecondBeepAt by mutableStateOf<Int?>(null)
        private set

    /**
     * Absolute start moment (System.currentTimeMillis()) of the running countdown.
     * `null` while idle or paused. Publicly readable.
     */
    var startSignalAtMillis by mutableStateOf<Long?>(null)
        private set

    // Which marks/single seconds this run has already fired.
    private val firedMarks = mutableSetOf<Int>()
    private val firedSecondBeeps = mutableSetOf<Int>()

    fun start() {
        // A second start while running keeps the existing target instead of re-anchoring it.
        if (phase == TimerPhase.RUNNING) return
        // Idle and paused are both resumed: read on from the remaining seconds.
        startSignalAtMillis = clock() + remainingSeconds * 1000L
        phase = TimerPhase.RUNNING

        // Resumed into an already-reached threshold? Fire the current mark directly, no trickle-in.
        if (remainingSeconds > 0) {
            // Marks at or above the remaining time are recorded as fired so tick never fires them
            // again; the current remaining second is signalled instead, even when it is not a
            // mark.
            SIGNAL_MARKS_SECONDS.filter { it >= remainingSeconds }.forEach { firedMarks.add(it) }
            lastSignalMark = remainingSeconds
            signalTick++
        }
    }

    /** Pause ≠ reset: the counter stops, [remainingSeconds] stays readable. */
    fun pause() {
        if (phase != TimerPhase.RUNNING) return
        phase = TimerPhase.PAUSED
        // Without a target, tick returns early; start re-anchors from remainingSeconds.
        startSignalAtMillis = null
    }

    fun reset() {
        phase = TimerPhase.IDLE
        remainingSeconds = durationMinutes * 60
        // Clearing the fired sets lets every mark and final-second beep fire again in the next
        // run.
        firedMarks.clear()
        firedSecondBeeps.clear()
        lastSignalMark = null
        startSignalAtMillis = null
    }

    fun changeDuration(deltaMinutes: Int) {
        if (phase != TimerPhase.IDLE) return
        durationMinutes = (durationMinutes + deltaMinutes).coerceIn(MIN_TIMER_MINUTES, MAX_TIMER_MINUTES)
        remainingSeconds = durationMinutes * 60
    }

    /**
     * Align the remaining time down to a full minute while running or paused:
     * 8:57 → 8:00, 4:12 → 4:00, 0:40 → 0:00.
     */
    fun syncToNextMinute() {
        if (phase != TimerPhase.RUNNING && phase != TimerPhase.PAUSED) return
        // Integer division floors to whole minutes: 537 s gives 480 s.
        val synced = (remainingSeconds / 60) * 60
        if (synced == remainingSeconds) return
        remainingSeconds = synced
        // Re-anchor a running counter to the new value.
        if (phase == TimerPhase.RUNNING) startSignalAtMillis = clock() + remainingSeconds * 1000L
    }

    /** Driven by the ticker: mark thresholds and each final second fire exactly once. */
    internal fun tick() {
        if (phase != TimerPhase.RUNNING) return
        val targetAt = startSignalAtMillis ?: return

        // Clamp so the display never shows more than the set period.
        val remaining =
            ceil((targetAt - clock()) / 1000.0).toInt().coerceIn(0, durationMinutes * 60)
        // Rounding up means 4 001 ms left shows 5 s, and 0 appears only once the target is
        // reached.
        if (remaining != remainingSeconds) remainingSeconds = remaining

        // Threshold marks: each fires exactly once.
        SIGNAL_MARKS_SECONDS.forEach { mark ->
            if (remainingSeconds <= mark && firedMarks.add(mark)) {
                // If one tick crosses several marks, each bumps signalTick and lastSignalMark
                // keeps the last in list order.
                lastSignalMark = mark
                signalTick++
            }
        }

        // Final 20 seconds: one single beep per second.
        if (remainingSeconds in 1..FINAL_COUNTDOWN_BEEP_SECONDS && firedSecondBeeps.add(remainingSeconds)) {
            // Seconds skipped between two ticks get no beep; only the second actually observed
            // fires.
            lastSecondBeepAt = remainingSeconds
            secondBeepTick++
        }

        if (remainingSeconds <= 0) phase = TimerPhase.FINISHED
    }
}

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

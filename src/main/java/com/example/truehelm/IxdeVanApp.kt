/*
 * Shows a timed splash and then one screen that owns every shared state holder and picks the
 * visible screen by tab. The track's current position yields declination and expected field
 * strength, which feed the compass reading used by several screens. The timer's start-signal time
 * is copied into LogbookService, and reaching FINISHED sends the user back to Navigation after a
 * delay. The bottom bar offers only non-experimental tabs and writes the user's choice back into
 * the selected tab.
 */
package com.example.truehelm

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.truehelm.ui.theme.backgroundNavy
import com.example.truehelm.ui.theme.mutedLabel
import de.ixdevan.compass.declinationFor
import de.ixdevan.compass.expectedFieldStrengthUt
import de.ixdevan.compass.rememberCompassReading
import kotlinx.coroutines.delay

/**
 * Filtered once, in AppTab declaration order; experimental entries get no button, so the bar can
 * never select them.
 */
private val visibleTabs = AppTab.entries.filterNot { it.isExperimental }

/**
 * How long the FINISHED phase must last before the view returns to Navigation.
 */
private const val FINISHED_AUTO_SWITCH_DELAY_MS = 2_000L

private const val SPLASH_DURATION_MS = 2_000L

/**
 * Root of the app.
 *
 * Shows a 2-second [SplashScreen], then the main content.
 *
 * All top-level state (selected tab, location, timers, compass, track) lives here so
 * it survives tab switches. Each screen receives only the state it needs via arguments.
 */
@Composable
fun IxdeVanApp() {
    // Kept with remember, not rememberSaveable, so the splash plays again whenever the activity is
    // recreated, for example on rotation.
    var showSplash by remember { mutableStateOf(true) }
    // Keyed on Unit, so it runs once per entry into composition and is cancelled if this
    // composable leaves it first.
    LaunchedEffect(Unit) {
        delay(SPLASH_DURATION_MS)
        showSplash = false
    }
    // MainContent is composed only after the splash, so its state holders are created then, not at
    // launch.
    if (showSplash) SplashScreen() else MainContent()
}

@Composable
private fun MainContent() {
    // Plain remember, so the tab resets to Navigation on recreation, unlike headingSource, which
    // is saveable.
    var selectedTab by remember { mutableStateOf(AppTab.NAVIGATION) }
    val timerState = rememberRegattaTimerState()
    val trackState = rememberTrackState()
    val startLineState = rememberStartLineState()
    val shiftTrackerState = rememberShiftTrackerState()
    val heelState = rememberHeelState()

    // Magnetic-heading pipeline. Declination and field strength are recalculated
    // together whenever the position changes.
    val position = trackState.currentPosition
    // Recomputed only when position changes by equality; a null position gives null, which is
    // passed on to the compass unchanged.
    val declinationDeg = remember(position) {
        position?.let { declinationFor(it.latitude, it.longitude, timestampMillis = it.timestampMillis) }
    }
    val fieldStrengthUt = remember(position) {
        position?.let {
            expectedFieldStrengthUt(it.latitude, it.longitude, timestampMillis = it.timestampMillis)
        }
    }
    // The compass gets its location from here, while declination and field strength come from the
    // track's position, so the two can differ.
    val compassLocation = rememberCompassLocation()
    // Delegated read, so every new reading recomposes MainContent and all screens that receive it.
    val compassReading by rememberCompassReading(
        declinationDeg = declinationDeg,
        expectedFieldUt = fieldStrengthUt,
        location = compassLocation.location,
        locationAccess = compassLocation.access,
    )
    // The heading source shown on the Navigation screen; the user toggles between
    // COG and the magnetic compass there.
    var headingSource by rememberSaveable { mutableStateOf(HeadingSource.COG) }

    // Hand the start-signal time to the logbook service whenever it changes.
    // Restarts on each change of the start-signal time, including the first composition, so the
    // logbook service always holds the current value.
    LaunchedEffect(timerState.startSignalAtMillis) {
        LogbookService.startSignalAtMillis = timerState.startSignalAtMillis
    }

    // When the timer transitions to FINISHED, switch back to the Navigation panel
    // after a short delay.
    LaunchedEffect(timerState.phase) {
        // The effect restarts on every phase change. If the phase leaves FINISHED within the 2 s
        // delay, this coroutine is cancelled and the tab stays as it is.
        if (timerState.phase == TimerPhase.FINISHED) {
            delay(FINISHED_AUTO_SWITCH_DELAY_MS)
            selectedTab = AppTab.NAVIGATION
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundNavy),
    ) {
        // Takes all height left after the tab bar is measured, so screens never sit under the bar.
        Box(modifier = Modifier.weight(1f)) {
            when (selectedTab) {
                // The toggle flips between the two sources; the when has no else, so a new
                // HeadingSource entry needs a branch here.
                AppTab.NAVIGATION -> HomeScreen(
                    compassReading = compassReading,
                    headingSource = headingSource,
                    onToggleHeadingSource = {
                        headingSource = when (headingSource) {
                            HeadingSource.MAGNETIC -> HeadingSource.COG
                            HeadingSource.COG -> HeadingSource.MAGNETIC
                        }
                    },
                    gpsLocation = compassLocation.location,
                    heelState = heelState,
                )
                AppTab.TIMER -> RegattaTimerScreen(
                    state = timerState,
                    location = compassLocation.location,
                )
                AppTab.START -> StartScreen(
                    startLineState = startLineState,
                    timerState = timerState,
                    compassReading = compassReading,
                    compassLocation = compassLocation.location,
                )
                AppTab.COMPASS -> CompassScreen(compassReading)
                AppTab.SHIFT -> ShiftTrackingScreen(
                    state = shiftTrackerState,
                    compassReading = compassReading,
                )
                AppTab.TRACK -> TrackScreen(
                    state = trackState,
                    deviceHeadingDeg = compassReading.magneticHeadingDeg,
                )
            }
            // Placed after the screen inside the Box, so it draws on top of every screen, offset
            // below the status bar.
            BrandMark(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(end = BRAND_MARK_END_INSET, top = 8.dp),
            )
        }
        // Outside the weighted Box, so it keeps its natural height at the bottom.
        TabBar(selectedTab = selectedTab, onSelect = { selectedTab = it })
    }
}

@Composable
private fun TabBar(selectedTab: AppTab, onSelect: (AppTab) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black)
            .windowInsetsPadding(WindowInsets.navigationBars),
    ) {
        // Every visible tab gets equal width through weight(1f).
        visibleTabs.forEach { tab ->
            val isActive = tab == selectedTab
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onSelect(tab) }
                    .padding(vertical = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                // No wrapping and one line, so a label too long for its share of the width is cut
                // off instead of growing the bar.
                Text(
                    text = tab.label,
                    color = if (isActive) Color.White else mutedLabel,
                    fontSize = 12.sp,
                    fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
                    letterSpacing = 0.sp,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}

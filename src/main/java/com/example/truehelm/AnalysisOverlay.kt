/*
 * Shows one recorded session full-screen. The recording file is read off the main thread into a
 * list of fixes, and that list feeds a summary grid and a speed-over-ground chart. The fixes state
 * starts as null, which shows a reading hint. A failed read becomes an empty list, so the screen
 * still leaves the reading state. The chart is given only fixes that carry a SOG value, and it
 * shows a placeholder label instead of a line when fewer than two remain.
 */
package com.example.truehelm

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.truehelm.ui.theme.backgroundNavy
import com.example.truehelm.ui.theme.mutedLabel
import com.example.truehelm.ui.theme.sogTeal
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Full-screen analysis of one recording: start, summary and SOG over time. */
@Composable
fun AnalysisOverlay(file: File, sessionStartedAtMillis: Long, onClose: () -> Unit) {
    // Null means the file has not been read yet; an empty list means it was read, or the read
    // failed, and no fixes came out.
    var fixes by remember { mutableStateOf<List<LogbookFix>?>(null) }

    // Keyed on the file, so a different file starts a new read, while recompositions with the same
    // file do not read it again.
    LaunchedEffect(file) {
        // Reading and parsing run on the IO dispatcher, and the finished list is assigned to the
        // state back in the effect's coroutine.
        fixes = withContext(Dispatchers.IO) {
            try {
                // useLines closes the file when the lambda returns, so parsing and ordering must
                // be complete inside it rather than left lazy.
                file.useLines { orderedFixes(parseLogbookCsv(it)) }
            } catch (e: Exception) {
                // Any read or parse error gives an empty list instead of an exception, so the
                // overlay shows empty stats and no chart.
                emptyList()
            }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(backgroundNavy)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Column(Modifier.fillMaxSize()) {
            OverlayHeader("ANALYSIS", onClose)
            HorizontalDivider(color = mutedLabel.copy(alpha = 0.25f))

            // Copied to a local so the null check smart-casts; a delegated state property cannot
            // be smart-cast.
            val list = fixes
            if (list == null) {
                Hint("Reading …")
            } else {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        formatStart(sessionStartedAtMillis),
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Stats are recomputed only when the fix list changes, not on every
                    // recomposition.
                    SessionStatsGrid(remember(list) { sessionStats(list) })
                    Spacer(Modifier.height(16.dp))
                    // Fixes without SOG are dropped here, which is what lets SogChart use !! on
                    // sogKnots.
                    SogChart(list.filter { it.sogKnots != null })
                }
            }
        }
    }
}

/** SOG against time, one line from the first to the last fix; y runs from 0 to the highest SOG. */
@Composable
private fun SogChart(points: List<LogbookFix>) {
    // A line needs at least two points; fewer shows only the placeholder label.
    if (points.size < 2) {
        Text("SOG --", color = mutedLabel, fontSize = 13.sp)
        return
    }
    // The first and last fix bound the x axis, so the list is expected to be in time order.
    val t0 = points.first().timeMillis
    val t1 = points.last().timeMillis
    // At least 1 kn of scale so an all-zero session still draws a flat line instead of NaN.
    val maxSog = maxOf(points.maxOf { it.sogKnots!! }, 1.0)
    // Labels both ends of the x axis with hour and minute in the device's default time zone.
    val clock = SimpleDateFormat("HH:mm", Locale.US)

    // The label gives the top of the y scale, e.g. a fastest fix of 6.4 kn shows SOG 6.4 kn.
    Text("SOG  %.1f kn".format(Locale.US, maxSog), color = mutedLabel, fontSize = 11.sp)
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(200.dp),
    ) {
        val path = Path()
        // x is the share of the session elapsed, e.g. a fix 30 min into a 60 min session sits at
        // half the width.
        points.forEachIndexed { i, p ->
            val x = (p.timeMillis - t0).toFloat() / (t1 - t0) * size.width
            // Canvas y grows downward, so 0 kn is on the bottom edge and maxSog on the top; 3 kn
            // with maxSog 6 lands at half height.
            val y = size.height - (p.sogKnots!! / maxSog).toFloat() * size.height
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, sogTeal, style = Stroke(width = 2.dp.toPx()))
    }
    Row(Modifier.fillMaxWidth()) {
        // The weighted start time pushes the end time to the right edge.
        Text(clock.format(Date(t0)), Modifier.weight(1f), color = mutedLabel, fontSize = 11.sp)
        Text(clock.format(Date(t1)), color = mutedLabel, fontSize = 11.sp)
    }
}

/*
 * Shows a full-screen list of the recording CSV files in the sessions directory, each with its
 * start time and four summary figures, plus actions to show, analyze, share or delete it.
 * readSessions parses every file on the IO dispatcher and sorts the result newest first; the
 * overlay keeps that list in Compose state and reads it again when a deletion bumps a counter.
 * SHOW loads one file's ordered track in the background and hands it to the caller, while ANALYZE
 * and DELETE only set state that opens another overlay or a confirmation dialog.
 * LogbookService.isRunning is read on each composition and gates SHOW, ANALYZE, the analysis
 * overlay and DELETE.
 */
package com.example.truehelm

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.example.truehelm.ui.theme.backgroundNavy
import com.example.truehelm.ui.theme.mutedLabel
import com.example.truehelm.ui.theme.signalRed
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---- Recording list ----------------------------------------------------------
//
// Full-screen panel listing all recordings, newest first.
//
// Each row shows the start time, followed by duration, distance, average speed
// and maximum speed, all read from the recording's CSV file.
//
// While a recording is running, SHOW and ANALYZE are disabled and DELETE is
// not offered.

/**
 * Overlay listing all recordings. [onShowSession] receives the session chosen
 * with SHOW.
 *
 * The list is read off the main thread and read again whenever [refresh]
 * changes, which happens after a file has been deleted.
 */
@Composable
fun SessionListOverlay(
    onClose: () -> Unit,
    onShowSession: (ViewedSession) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null means the first read has not finished and shows "Reading …"; an empty list means the
    // directory holds no CSV files.
    var sessions by remember { mutableStateOf<List<LogbookSession>?>(null) }
    // Only serves as the LaunchedEffect key: incrementing it cancels any read still in flight and
    // starts a fresh one.
    var refresh by remember { mutableStateOf(0) }
    // File name whose track is being loaded for SHOW; while it is set, every row's SHOW is
    // disabled, so only one load runs at a time.
    var selectedName by remember { mutableStateOf<String?>(null) }
    // A non-null value keeps the delete confirmation dialog open for that session.
    var deleteSession by remember { mutableStateOf<LogbookSession?>(null) }
    // A non-null value opens the analysis overlay for that session, but only while no recording is
    // running.
    var analysisSession by remember { mutableStateOf<LogbookSession?>(null) }

    // Read once per composition and passed to every row. This one value decides the notice, the
    // disabled buttons and the missing DELETE; only the live file's row carries RECORDING.
    val running = LogbookService.isRunning

    // Reading and parsing every file runs on the IO dispatcher.
    LaunchedEffect(refresh) {
        // The whole list is replaced in one assignment once parsing finishes, so the UI never
        // shows a partly read directory.
        sessions = withContext(Dispatchers.IO) { readSessions(context) }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(backgroundNavy)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Column(Modifier.fillMaxSize()) {
            OverlayHeader("SESSIONS", onClose)

            if (running) {
                Text(
                    "Stop the recording to show or analyze an earlier session.",
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                    color = mutedLabel,
                    fontSize = 13.sp,
                )
            }

            HorizontalDivider(color = mutedLabel.copy(alpha = 0.25f))

            // Copying the delegated state into a local val lets the null and empty checks below
            // smart-cast it.
            val list = sessions
            when {
                list == null -> Hint("Reading …")
                list.isEmpty() -> Hint(
                    "No recordings yet.\n\n" +
                        "A recording appears here as soon as one has been started.",
                )
                else -> LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                    // Keying rows by file name keeps row identity stable across re-reads; names
                    // are unique because they come from one directory listing.
                    items(list, key = { it.file.name }) { session ->
                        SessionRow(
                            session = session,
                            isRecording = session.file.name == LogbookService.currentSessionName,
                            canShow = !running && selectedName == null,
                            canAnalyze = !running,
                            canDelete = !running,
                            onShow = {
                                selectedName = session.file.name
                                scope.launch {
                                    // An unreadable or unorderable file yields an empty track, so
                                    // the caller still receives a ViewedSession, just without
                                    // points.
                                    val track = withContext(Dispatchers.IO) { readSessionTrack(session.file) }
                                    // Cleared before the callback so SHOW is enabled again once
                                    // the load ends.
                                    selectedName = null
                                    onShowSession(ViewedSession(session.file.name, session.startedAtMillis, session.stats, track))
                                }
                            },
                            onAnalyze = { analysisSession = session },
                            onShare = { shareSession(context, session.file) },
                            onDelete = { deleteSession = session },
                        )
                    }
                }
            }
        }
    }

    // If a recording starts while the analysis is open, the overlay disappears; analysisSession
    // stays set, so it shows again once running reads false.
    analysisSession?.takeIf { !running }?.let { session ->
        AnalysisOverlay(
            file = session.file,
            sessionStartedAtMillis = session.startedAtMillis,
            onClose = { analysisSession = null },
        )
    }

    // The result of File.delete is ignored; bumping refresh re-reads the directory, so the list
    // shows what is actually on disk either way.
    deleteSession?.let { session ->
        AlertDialog(
            onDismissRequest = { deleteSession = null },
            confirmButton = {
                TextButton(onClick = {
                    session.file.delete()
                    deleteSession = null
                    refresh += 1
                }) { Text("DELETE", color = signalRed) }
            },
            dismissButton = {
                TextButton(onClick = { deleteSession = null }) { Text("CANCEL") }
            },
            title = { Text("Delete recording?") },
            text = {
                Text(
                    buildList {
                        // The dialog text names the start time and, when stats exist, the
                        // duration, joined by " · ", for example "start · 1:02:05 h".
                        add(formatStart(session.startedAtMillis))
                        session.stats?.let { add(formatDuration(it.durationSeconds)) }
                    }.joinToString(" · ") +
                        "\n\nThis cannot be undone. If the file has not been shared yet, it is gone afterwards.",
                    color = mutedLabel,
                    fontSize = 14.sp,
                )
            },
            containerColor = backgroundNavy,
        )
    }
}

/** Title row of a full-screen overlay, with its CLOSE button. */
@Composable
internal fun OverlayHeader(title: String, onClose: () -> Unit) {
    // The title takes all width left over, and CLOSE keeps a fixed 104 dp.
    Row(
        Modifier
            .fillMaxWidth()
            // Top padding leaves room for the brand mark.
            .padding(
                start = 16.dp,
                top = BRAND_MARK_RESERVED_HEIGHT,
                end = 16.dp,
                bottom = 12.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = mutedLabel,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp,
        )
        SecondaryActionButton(
            "CLOSE",
            modifier = Modifier.width(104.dp),
            height = 40.dp,
            fontSize = 14.sp,
            onClick = onClose,
        )
    }
}

/**
 * Centered muted message that fills the space below the header; used for the loading and empty
 * states.
 */
@Composable
internal fun Hint(text: String) {
    Box(
        Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = mutedLabel, fontSize = 15.sp)
    }
}

/**
 * One recording card: start time with an optional RECORDING tag, the stats grid, then SHOW/ANALYZE
 * and SHARE/DELETE in two rows of equal halves. The canDelete default hides DELETE only for the
 * live file; the overlay passes !running instead, which hides it on every row during a recording.
 */
@Composable
internal fun SessionRow(
    session: LogbookSession,
    isRecording: Boolean,
    canShow: Boolean,
    canAnalyze: Boolean,
    canDelete: Boolean = !isRecording,
    onShow: () -> Unit,
    onAnalyze: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                formatStart(session.startedAtMillis),
                Modifier.weight(1f),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (isRecording) {
                Text(
                    "RECORDING",
                    color = signalRed,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp,
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        SessionStatsGrid(stats = session.stats)
        Spacer(Modifier.height(12.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SecondaryActionButton(
                "SHOW",
                modifier = Modifier.weight(1f),
                height = 42.dp,
                fontSize = 15.sp,
                onClick = onShow,
                enabled = canShow,
            )

            SecondaryActionButton(
                "ANALYZE",
                modifier = Modifier.weight(1f),
                height = 42.dp,
                fontSize = 15.sp,
                onClick = onAnalyze,
                enabled = canAnalyze,
            )
        }

        Spacer(Modifier.height(8.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // SHARE has no enabled flag, so a file can be shared even while recording, including
            // the live one.
            PrimaryActionButton(
                "SHARE",
                modifier = Modifier.weight(1f),
                height = 42.dp,
                fontSize = 15.sp,
                contentPadding = PaddingValues(horizontal = 4.dp),
                onClick = onShare,
            )

            // No DELETE while recording; the spacer keeps SHARE at half width.
            if (!canDelete) {
                Spacer(Modifier.weight(1f))
            } else {
                SecondaryActionButton(
                    "DELETE",
                    modifier = Modifier.weight(1f),
                    height = 42.dp,
                    fontSize = 15.sp,
                    tint = signalRed,
                    backgroundColor = signalRed.copy(alpha = 0.08f),
                    onClick = onDelete,
                )
            }
        }
    }
}

/**
 * Null stats render "--" in all four cells; Locale.US keeps a decimal point regardless of device
 * locale.
 */
@Composable
fun SessionStatsGrid(stats: SessionStats?, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        StatCell("DURATION", stats?.let { formatDuration(it.durationSeconds) })
        // Meters are converted with 1852 m per nautical mile, e.g. 3704 m gives "2.00 nm".
        StatCell("DISTANCE", stats?.let { "%.2f nm".format(Locale.US, it.distanceMeters / 1852.0) })
        StatCell("AVG", stats?.let { "%.2f kn".format(Locale.US, it.avgSpeedKnots) })
        StatCell("MAX", stats?.let { "%.2f kn".format(Locale.US, it.maxSpeedKnots) })
    }
}

/**
 * Each cell takes weight 1, so the four cells split the row evenly; a single non-wrapping line
 * keeps the cells the same height.
 */
@Composable
private fun RowScope.StatCell(label: String, value: String?) {
    Column(Modifier.weight(1f)) {
        Text(
            label,
            color = mutedLabel,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
            maxLines = 1,
        )
        Text(
            value ?: "--",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Shares the CSV through a content URI from the app's [FileProvider], granting
 * the receiving app read access.
 */
internal fun shareSession(context: Context, file: File) {
    // The authority must match the provider declared for this app, and getUriForFile throws
    // IllegalArgumentException if the file lies outside that provider's configured paths.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser lets the user pick the target app; the grant flag on the inner intent gives that
    // app read access to the URI.
    context.startActivity(Intent.createChooser(intent, "Share recording"))
}

// ---- Reading the logbook files ----------------------------------------------

/** Reads the fixes of a recording in order; an unreadable file gives an empty list. */
internal fun readSessionTrack(file: File): List<TrackPoint> {
    // useLines closes the file when the lambda returns, so parsing must finish inside it; any
    // failure there gives an empty track.
    val fixes = try {
        file.useLines { parseLogbookCsv(it) }
    } catch (e: Exception) {
        return emptyList()
    }
    // Ordering gets its own try, so a file that parses but cannot be ordered also yields an empty
    // list instead of throwing into the coroutine.
    return try {
        orderedFixes(fixes).map { TrackPoint(it.timeMillis, it.latitude, it.longitude) }
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Lists all recordings with start time and summary, newest first.
 *
 * The start time is the earliest fix in the file, or the file's modification
 * time if no fix could be read.
 */
internal fun readSessions(context: Context): List<LogbookSession> {
    // listFiles returns null when the directory is missing or cannot be read, which gives an empty
    // list; only regular files ending in ".csv" are kept.
    val files = LogbookService.sessionsDirectory(context)
        .listFiles { f -> f.isFile && f.name.endsWith(".csv") }
        ?: return emptyList()

    return files.map { file ->
        val fixes = try {
            // A file that fails to parse still gets a row, with no fixes, so its stats come from
            // an empty list and its time from lastModified.
            file.useLines { parseLogbookCsv(it) }
        } catch (e: Exception) {
            emptyList()
        }
        LogbookSession(
            file = file,
            startedAtMillis = fixes.minOfOrNull { it.timeMillis } ?: file.lastModified(),
            stats = sessionStats(fixes),
        )
    }.sortedByDescending { it.startedAtMillis }
}

/**
 * Formats day, short month, year and 24-hour time in the device's default time zone.
 * SimpleDateFormat holds mutable state, so this one shared instance relies on being used from one
 * thread at a time.
 */
private val startFormat = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US)

fun formatStart(millis: Long): String = startFormat.format(Date(millis))

/**
 * Example: 3725 s gives h=1, m=2, s=5 and "1:02:05 h"; 125 s gives "2:05 min", with minutes
 * unpadded below an hour.
 */
private fun formatDuration(seconds: Long): String {
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    return if (h > 0) "%d:%02d:%02d h".format(Locale.US, h, m, s)
    else "%d:%02d min".format(Locale.US, m, s)
}

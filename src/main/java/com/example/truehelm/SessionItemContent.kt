/*
 * Renders one logbook session row and a divider in a lazy list, and wires the row's show, analyze,
 * share and delete actions to mutable state owned by the caller. Show sets loadingFile, reads the
 * track on the IO dispatcher, clears loadingFile and then passes a ViewedSession to onShowSession.
 * Analyze and delete only store the session in analyzing or pendingDeletion for the caller to act
 * on.
 */
package com.example.truehelm

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.truehelm.ui.theme.mutedLabel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SessionItemContent(
    private val items: List<LogbookSession>,
    private val recordingActive: Boolean,
    private val coroutineScope: CoroutineScope,
    private val onShowSession: (ViewedSession) -> Unit,
    private val context: Context,
    private val loadingFile: MutableState<String?>,
    private val analyzing: MutableState<LogbookSession?>,
    private val pendingDeletion: MutableState<LogbookSession?>,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val session = items[index]
        val isLive = session.file.name == LogbookService.currentSessionName
        // Analysis is offered only when no recording is active, stats exist and no track is
        // loading, so while any row's track loads, analyze is disabled on every row.
        val canAnalyze = !recordingActive && session.stats != null && loadingFile.value == null
        // Show and share both use this flag, so both need stats and no active recording.
        val canShare = !recordingActive && session.stats != null
        SessionRow(
            session = session,
            isRecording = isLive,
            canShow = canShare,
            canAnalyze = canAnalyze,
            onShow = {
                loadingFile.value = session.file.name
                coroutineScope.launch {
                    // The track file is read off the main thread
                    val points = withContext(Dispatchers.IO) {
                        readSessionTrack(session.file)
                    }
                    // Cleared before the callback so analyze is re-enabled on all rows.
                    loadingFile.value = null
                    onShowSession(
                        ViewedSession(
                            session.file.name,
                            session.startedAtMillis,
                            session.stats,
                            points,
                        )
                    )
                }
            },
            onAnalyze = {
                analyzing.value = session
            },
            onShare = {
                shareSession(context, session.file)
            },
            onDelete = {
                pendingDeletion.value = session
            },
        )
        HorizontalDivider(color = mutedLabel.copy(alpha = 0.15f))
    }
}

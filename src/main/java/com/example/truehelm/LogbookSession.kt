package com.example.truehelm

import java.io.File

/**
 * A recorded session: its CSV file, the time it started and its summary, if one could be made.
 */
data class LogbookSession(
    /** The session CSV file. */
    val file: File,
    val startedAtMillis: Long,
    val stats: SessionStats?
)

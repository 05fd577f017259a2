package com.example.truehelm

import java.io.File

/**
 * The class is private to this file, so only code here can create or read a session.
 */
data class LogbookSession(
    /** The session CSV file. */
    val file: File,
    val startedAtMillis: Long,
    val stats: SessionStats?
)

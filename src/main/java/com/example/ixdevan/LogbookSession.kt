package com.example.ixdevan

import java.io.File

/**
 * The class is private to this file, so only code here can create or read a session.
 */
private data class LogbookSession(
    /** The session CSV file. */
    val file: File,
    val startedAtMillis: Long,
    val stats: SessionStats?
)

/*
 * Suspend function object that returns readSessions(context) for the held context and ignores the
 * coroutine scope it is given.
 */
package com.example.truehelm

import android.content.Context

import kotlinx.coroutines.CoroutineScope

class ReadSessionsLambda(private val context: Context) : suspend (CoroutineScope) -> List<LogbookSession> {
    override suspend operator fun invoke(scope: CoroutineScope): List<LogbookSession> {
        return readSessions(context)
    }
}

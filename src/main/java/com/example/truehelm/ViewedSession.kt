package com.example.truehelm

/** A recorded session chosen with SHOW, drawn on the map instead of the live track. */
data class ViewedSession(
    val name: String,
    val startedAtMillis: Long,
    val stats: SessionStats?,
    val points: List<TrackPoint>,
)

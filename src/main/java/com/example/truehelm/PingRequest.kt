package com.example.truehelm

/**
 * A ping round requested for one line end, with the time of the request.
 * No Android dependencies.
 */
data class PingRequest(val end: LineEnd, val requestedAtMillis: Long)

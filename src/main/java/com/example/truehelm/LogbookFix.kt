/*
 * Holds one logged fix: a millisecond timestamp, latitude, longitude and a sogKnots value that may
 * be null.
 */
package com.example.truehelm

data class LogbookFix(
    val timeMillis: Long,
    val latitude: Double,
    val longitude: Double,
    val sogKnots: Double?,
)

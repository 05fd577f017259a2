package com.example.truehelm

import androidx.compose.runtime.mutableFloatStateOf

/**
 * Compose-backed and starts at 0. Only this module can write degrees.
 */
class HeelState {
    private val degreesState = mutableFloatStateOf(0f)
    var degrees: Float
        get() = degreesState.floatValue
        internal set(value) { degreesState.floatValue = value }
}

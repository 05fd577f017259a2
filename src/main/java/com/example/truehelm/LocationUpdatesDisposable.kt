package com.example.truehelm

import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult

/**
 * Removes the [LocationListener] from the [LocationManager] when the
 * effect leaves the composition.
 */
internal class LocationUpdatesDisposable(
    private val locationManager: LocationManager,
    private val listener: LocationListener,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, so updates stop with it.
     */
    override fun dispose() {
        locationManager.removeUpdates(listener)
    }
}

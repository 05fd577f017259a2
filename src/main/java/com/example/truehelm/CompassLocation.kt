/*
 * Exposes the newest location fix and the app's location permission level as Compose state.
 * Location updates run while the composable that remembers this state stays in composition.
 * Permission is read once when the state is created and again on each lifecycle resume. Each
 * change of the access level restarts the effect that requests updates.
 */
package com.example.truehelm

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import de.ixdevan.compass.LocationAccess

/** Latest GPS/network fix and the granted location access, as Compose state. */
class CompassLocation(access: LocationAccess) {
    /**
     * Null until the first fix arrives; after that it is written by the location listener.
     */
    var location by mutableStateOf<Location?>(null)
    var access by mutableStateOf(access)
}

/**
 * Fine permission wins over coarse; with neither granted the result is DENIED.
 */
private fun locationAccessOf(context: Context): LocationAccess = when {
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED -> LocationAccess.FINE
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED -> LocationAccess.COARSE_ONLY
    else -> LocationAccess.DENIED
}

/** Listens to GPS and network fixes for the compass COG. */
@Composable
fun rememberCompassLocation(): CompassLocation {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Created once, so its starting access is the permission held at first composition.
    val state = remember { CompassLocation(locationAccessOf(context)) }

    // The permission dialog pauses the activity, so access is looked at again on every resume.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) state.access = locationAccessOf(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keyed on access, so a request that failed while DENIED is retried once access is granted.
    DisposableEffect(context, state.access) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListener { fix -> state.location = fix }
        // Providers switched off in the device settings are skipped, and with none enabled no
        // updates are requested at all.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.isProviderEnabled(it) }
        try {
            providers.forEach { provider ->
                locationManager.requestLocationUpdates(provider, 1_000L, 0f, listener)
            }
        } catch (_: SecurityException) {
        }
        // Serves as the effect's dispose result and is given the same manager and listener
        // registered above.
        LocationUpdatesDisposable(locationManager, listener)
    }
    return state
}

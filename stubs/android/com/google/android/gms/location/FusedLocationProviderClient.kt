// Plain stand-in for Google Play services' fused location client (Play services are not available here); not the real library.
// Backed by android.location.LocationManager, so under Robolectric its ShadowLocationManager plays the GPS.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

/** Listens on the gps, network and fused providers that exist; each fix goes to the callback as it comes. */
@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()
    private val providers
        get() = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
            .filter { it in manager.allProviders }

    /** The newest last known fix of those providers, or null. */
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })

    /** Every fix a provider reports is delivered (no throttling: the test's GPS sets the pace). */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
        listeners[callback] = listener
        providers.forEach { manager.requestLocationUpdates(it, 0L, 0f, listener, looper) }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}

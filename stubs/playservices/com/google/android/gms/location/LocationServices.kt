// Stand-in for Google Play services' location client (not on the host here); written from the app's callers,
// doing the work over Android's LocationManager. Kotlin: kotlinc 1.2 cannot read android.* types in Java sources' signatures.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.Task

object LocationServices {
    fun getSettingsClient(context: Context) = SettingsClient(context)

    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class SettingsClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Succeeds when a location provider is on, else fails with a resolvable exception. */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> =
        if (manager.getProviders(true).any { it != LocationManager.PASSIVE_PROVIDER }) Task(LocationSettingsResponse(), null)
        else Task<LocationSettingsResponse>(null, ResolvableApiException())
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Fixes of every enabled provider go to the callback, on the looper given or else the caller's. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        manager.getProviders(true).forEach { manager.requestLocationUpdates(it, request.interval, 0f, listener, looper ?: Looper.myLooper()) }
        return Task<Void>(null, null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Task<Void>(null, null)
    }

    private companion object {
        val listeners = mutableMapOf<LocationCallback, LocationListener>()
    }
}

class LocationRequest {
    var interval = 0L
    var fastestInterval = 0L
    var priority = 0

    companion object {
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
        const val PRIORITY_LOW_POWER = 104

        fun create() = LocationRequest()
    }
}

/** The check needs only a provider that is on, whatever the requests ask. */
class LocationSettingsRequest {
    class Builder {
        fun addLocationRequest(request: LocationRequest) = this

        fun build() = LocationSettingsRequest()
    }
}

class LocationSettingsResponse

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}

class LocationResult(val locations: List<Location>)

/*
 * Starts an analytics session by assigning a random UUID, copying the start time from SessionTimer
 * and reading a coarse last-known location when permitted. It then sends a device-info event. The
 * location is read once per startSession and cached, so sendEvent attaches the same coordinates to
 * every later event. getOrCreate builds one shared instance and starts its session only on first
 * creation.
 */
package io.renreria.sdk.analytics

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import java.util.UUID

class SessionTracker {
    var sessionId: String? = null
        private set
    /**
     * Cached by startSession and left unchanged when permission is missing.
     */
    private var lastLocation: Location? = null
    var startTime: Long? = null
        private set

    @SuppressLint("MissingPermission")
    fun fetchLocation(): Location? {
        if (!hasLocationPermission()) {
            BIDLog.d("BIDSdkTracker", "Permission for location not granted.")
            return null
        }
        val context = BIDConfiguration.applicationContext ?: return null
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (e: SecurityException) {
            BIDLog.d("BIDSdkTracker", "SecurityException when accessing location. Error : ${e.localizedMessage}")
            null
        }
    }

    /**
     * Checks coarse location only; a missing context or any exception yields false.
     */
    fun hasLocationPermission(): Boolean = try {
        val context = BIDConfiguration.applicationContext ?: return false
        ContextCompat
            .checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    } catch (e: Exception) {
        false
    }

    /**
     * Each call replaces the session id, so calling it again begins a new session.
     */
    fun startSession() {
        sessionId = UUID.randomUUID().toString()
        startTime = SessionTimer.startTime
        if (hasLocationPermission()) lastLocation = fetchLocation()
        sendSessionStart()
    }

    fun sendSessionStart() = sendEvent(DeviceInfoEvent.create())

    // Attaches the last known coordinates to the event parameters when a location is available.
    internal fun sendEvent(event: DeviceInfoEvent) {
        // Without a cached location, the plain parameters are sent.
        val paramsWithCoords = lastLocation?.let { event.withLocation(it.latitude.toString(), it.longitude.toString()) }
            ?: event.getParams()
        // Events without a name are not tracked.
        event.getName()?.let { AnalyticsTracker.track(it, paramsWithCoords) }
    }

    companion object {
        var instance: SessionTracker? = null

        // Creates the shared tracker on first use and starts its session.
        fun getOrCreate(): SessionTracker {
            // The session starts only when the instance is first created here.
            if (instance == null) {
                instance = SessionTracker()
                instance?.startSession()
            }
            return instance!!
        }
    }
}

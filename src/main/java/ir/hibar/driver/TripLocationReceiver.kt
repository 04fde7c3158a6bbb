/*
 * Broadcast receiver that takes the Location out of a location-update broadcast and passes it,
 * with the receiving context, to TripTracker.recordLocation.
 */
package ir.hibar.driver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import app.bridge.TripTracker

/** Receives the fixes that the location updates registered by TripTracker deliver. */
class TripLocationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without a Location under that key ends the call and records nothing.
        @Suppress("DEPRECATION")
        val location = intent.getParcelableExtra<Location>(LocationManager.KEY_LOCATION_CHANGED) ?: return
        TripTracker.recordLocation(context, location)
    }
}

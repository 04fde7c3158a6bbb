/*
 * Periodic worker that acts only while TripTracker reports tracking enabled. It registers location
 * updates again, sends the last known fix, and schedules an upload with no delay once last_contact
 * is more than ONE_HOUR_MILLIS old.
 */
package ir.hibar.driver

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.bridge.TripTracker

/**
 * The 15-minute `trip_watchdog`: keeps a running trip's location updates registered and uploads at
 * once when the server hasn't been reached for over an hour.
 */
class TripWatchdogWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val context = applicationContext
        if (TripTracker.isTrackingEnabled(context)) {
            TripTracker.startLocationUpdates(context)
            TripTracker.sendLastKnownLocation(context)
            // A missing last_contact reads as 0, so the gap equals the whole clock value and an
            // upload is always scheduled.
            val lastContact = TripTracker.getPrefs(context).getLong("last_contact", 0L)
            if (System.currentTimeMillis() - lastContact > TripTracker.ONE_HOUR_MILLIS) {
                TripTracker.scheduleUpload(context, 0L)
            }
        }
        return Result.success()
    }
}

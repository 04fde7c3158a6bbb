/*
 * WorkManager worker whose outcome is the result of TripTracker.flushPendingPoints: true finishes
 * the work, and false has WorkManager run it again later.
 */
package ir.hibar.driver

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.bridge.TripTracker

/** Sends the queued trip points; a failed upload is retried with the request's backoff. */
class TripUploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result =
        if (TripTracker.flushPendingPoints(applicationContext)) Result.success() else Result.retry()
}

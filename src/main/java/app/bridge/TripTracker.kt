/*
 * Stores filtered device location fixes as one line per point in a file in app storage, then
 * uploads them to a server in batches. recordLocation checks each fix for accuracy, time order and
 * distance from the last stored point. It appends the point under FILE_LOCK, saves it in
 * preferences and schedules a unique WorkManager upload. flushPendingPoints posts up to 200 lines
 * at a time, trims sent lines from the head of the file, and applies the distance and interval
 * settings in the final response. Tracking counts as enabled only while the preferences hold an
 * upload key, and stopTracking clears that key along with everything else.
 */
package app.bridge

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import http.HttpResult
import ir.hibar.driver.TripLocationReceiver
import ir.hibar.driver.TripUploadWorker
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object TripTracker {

    /**
     * Every read, append, rewrite and delete of the points file in this object runs under this
     * lock, so an append from recordLocation cannot interleave with the read-and-trim in
     * flushPendingPoints.
     */
    val FILE_LOCK = Any()
    val ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1)

    /**
     * Each line holds one JSON array of seconds, latitude and longitude, so a line is a point and
     * a line count is a queue length.
     */
    fun getPointsFile(context: Context): File =
        File(context.filesDir, "trip_points.jsonl")

    @JvmStatic fun isTrackingEnabled(context: Context): Boolean =
        getPrefs(context).getString("upload_key", null) != null

    /**
     * A fix that fails a filter is dropped without touching preferences, so the stored last point
     * stays the anchor for the next comparison.
     */
    fun recordLocation(context: Context, location: Location) {
        val prefs = getPrefs(context)
        if (!isTrackingEnabled(context)) return

        // Skip low-accuracy fixes.
        val MAX_ACCURACY_METERS = 1500f
        if (location.hasAccuracy() && location.accuracy > MAX_ACCURACY_METERS) return

        // Skip duplicates and out-of-order points
        val lastAt = prefs.getLong("last_at", 0L)
        // Times are compared in milliseconds, and the default of 0 lets the first fix through; a
        // fix with an equal timestamp counts as a duplicate.
        if (location.time <= lastAt) return

        // Distance filter — skip if not moved enough
        val lastLat = prefs.getFloat("last_lat", Float.NaN)
        // A NaN latitude means no point has been stored yet, so the first accepted fix skips the
        // distance check.
        if (!lastLat.isNaN()) {
            val lastLng = prefs.getFloat("last_lng", 0f)
            val distance = FloatArray(1)
            Location.distanceBetween(
                lastLat.toDouble(), lastLng.toDouble(),
                location.latitude, location.longitude,
                distance
            )
            val minDistance = prefs.getInt("min_distance", 1000)
            // With the default 1000 m, a fix 600 m from the anchor is dropped, and the device must
            // move 1000 m from that same anchor before another point is kept.
            if (distance[0] < minDistance) return
        }

        val point = JSONArray().apply {
            // Milliseconds are truncated to whole seconds, so 12345678 ms is stored as 12345.
            put(location.time / 1000)
            put(location.latitude)
            put(location.longitude)
        }.toString()

        synchronized(FILE_LOCK) {
            val file = getPointsFile(context)
            // Once the file reaches 1,000,000 bytes, new points are not written, but the
            // preferences below still advance and an upload is still scheduled.
            if (file.length() < 1_000_000) { // max ~1 MB
                FileOutputStream(file, true).use { fos ->
                    fos.write("$point\n".toByteArray(Charsets.UTF_8))
                }
            }
        }

        prefs.edit()
            .putFloat("last_lat", location.latitude.toFloat())
            .putFloat("last_lng", location.longitude.toFloat())
            .putLong("last_at", location.time)
            .apply()

        // With a nonzero delay the KEEP policy applies, so a pending upload is not pushed back by
        // each new point.
        scheduleUpload(context, prefs.getInt("upload_minutes", 5).toLong())
    }

    /**
     * Takes the newest cached fix from all providers and passes it through recordLocation, so the
     * same filters apply; a provider that throws is skipped.
     */
    @JvmStatic fun sendLastKnownLocation(context: Context) {
        if (!isTrackingEnabled(context)) return
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var newest: Location? = null
        for (provider in locationManager.allProviders) {
            val loc = try {
                locationManager.getLastKnownLocation(provider)
            } catch (e: Exception) {
                null
            } ?: continue

            if (newest == null || loc.time > newest.time) {
                newest = loc
            }
        }

        if (newest != null) {
            recordLocation(context, newest)
        }
    }

    /**
     * The same broadcast PendingIntent is registered with each of GPS, network and passive that
     * the device lists, at a 60-second interval and the stored minimum distance.
     */
    @JvmStatic fun startLocationUpdates(context: Context) {
        if (!isTrackingEnabled(context)) return
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val minDistance = getPrefs(context).getInt("min_distance", 1000).toFloat()
        val providers = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )
        val availableProviders = locationManager.allProviders
        val pendingIntent = createLocationPendingIntent(context)

        providers.filter { it in availableProviders }.forEach { provider ->
            try {
                locationManager.requestLocationUpdates(
                    provider, 60_000L, minDistance, pendingIntent
                )
            } catch (e: IllegalArgumentException) {
                // provider not available on this device
            } catch (e: SecurityException) {
                // permission revoked
            }
        }
    }

    /**
     * Clearing the preferences removes upload_key, so isTrackingEnabled returns false for later
     * calls.
     */
    @JvmStatic fun stopTracking(context: Context) {
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val pendingIntent = createLocationPendingIntent(context)
        locationManager.removeUpdates(pendingIntent)

        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork("trip_watchdog")
        workManager.cancelUniqueWork("trip_upload")

        getPrefs(context).edit().clear().apply()
        synchronized(FILE_LOCK) { getPointsFile(context).delete() }
    }

    /**
     * Uploads queued points to the server in batches of up to 200 and applies the
     * server's settings from the last response.
     * Returns false when a request fails, the server answers with an error or the
     * response can't be parsed; returns true otherwise.
     * Side effects inside: stops tracking on 401 or when the server reports it inactive.
     */
    fun flushPendingPoints(context: Context): Boolean {
        val prefs = getPrefs(context)
        // Without a key or URL nothing is sent, and the method reports success.
        val uploadKey = prefs.getString("upload_key", null) ?: return true
        val serverUrl = prefs.getString("url", null) ?: return true

        while (true) {
            val batch: List<String> = synchronized(FILE_LOCK) {
                val file = getPointsFile(context)
                // An absent file gives an empty batch, which is still posted as a request with an
                // empty points array.
                if (!file.exists()) emptyList()
                else file.useLines { lines -> lines.asIterable().take(200).toList() }
            }

            // Lines are already JSON array text, so joining them with commas forms a valid array.
            val body = "{\"points\":[${batch.joinToString(",")}]}"

            val result = try {
                uploadPoints(serverUrl, uploadKey, body)
            } catch (e: IOException) {
                return false
            }

            // On 401, stopTracking deletes the file, so queued points are discarded; any other
            // non-200 code leaves the file untouched, so the same batch is sent again next time.
            if (result.code != 200) {
                if (result.code == 401) {
                    stopTracking(context)
                    return true
                }
                return false
            }

            val batchSize = batch.size
            // Exactly batchSize lines are dropped from the head, and points appended during the
            // request follow them, so they stay queued; the rest is written to a temp file and
            // renamed over the original.
            synchronized(FILE_LOCK) {
                val file = getPointsFile(context)
                if (file.exists()) {
                    val remaining = file.useLines { lines ->
                        lines.asIterable().drop(batchSize).toList()
                    }
                    if (remaining.isEmpty()) {
                        file.delete()
                    } else {
                        val tmp = File(file.parentFile, "trip_points.jsonl.tmp")
                        tmp.writeText(remaining.joinToString("\n") + "\n")
                        tmp.renameTo(file)
                    }
                }
            }

            prefs.edit().putLong("last_contact", System.currentTimeMillis()).apply()

            // The points are already trimmed at this stage, so a parse failure returns false
            // without resending them.
            val response = try {
                JSONObject(result.body)
            } catch (e: Exception) {
                return false
            }

            // A full batch of 200 loops for more without reading settings. Only a shorter batch
            // ends the loop: 450 points go out as 200, 200 and 50, and the settings come from the
            // response to the 50. With exactly 400 points, a third request with an empty batch
            // ends the loop.
            if (batch.size != 200) {
                if (!response.optBoolean("active", true)) {
                    stopTracking(context)
                    return true
                }

                // Fields missing from the response keep the current stored values.
                val newDistance = response.optInt("minDistanceMeters", prefs.getInt("min_distance", 1000))
                val newUploadMinutes = response.optInt("uploadIntervalMinutes", prefs.getInt("upload_minutes", 5))

                val distanceChanged = newDistance != prefs.getInt("min_distance", 1000)
                prefs.edit()
                    .putInt("min_distance", newDistance)
                    .putInt("upload_minutes", newUploadMinutes)
                    .apply()

                // The distance is passed to requestLocationUpdates, so updates are registered
                // again only when it changes.
                if (distanceChanged) startLocationUpdates(context)
                return true
            }
        }
    }

    /**
     * A zero delay replaces any pending request so the upload runs as soon as the network allows;
     * failed runs retry with exponential backoff starting at one minute.
     */
    @JvmStatic fun scheduleUpload(context: Context, minutes: Long) {
        val uploadRequest =
            OneTimeWorkRequestBuilder<TripUploadWorker>()
                .setInitialDelay(minutes, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "trip_upload",
            if (minutes == 0L) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            uploadRequest
        )
    }

    /**
     * The fixed request code and Intent produce a matching PendingIntent in both
     * startLocationUpdates and stopTracking, which removeUpdates needs; FLAG_MUTABLE lets the
     * system add location extras on Android 12 and above.
     */
    fun createLocationPendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, 0,
            Intent(context, TripLocationReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_MUTABLE else 0
        )

    /**
     * Returns the number of queued points, or 0 when the file is absent.
     */
    @JvmStatic fun countPendingPoints(context: Context): Int = synchronized(FILE_LOCK) {
        val file = getPointsFile(context)
        if (!file.exists()) return@synchronized 0
        file.useLines { it.count() }
    }

    /**
     * The response body is read only for code 200 and is empty text otherwise; an IOException from
     * writing or reading propagates to the caller, and the connection is always disconnected.
     */
    @Throws(IOException::class)
    fun uploadPoints(url: String, trackingKey: String, body: String): HttpResult {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-Tracking-Key", trackingKey)

            connection.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
            }
            val code = connection.responseCode
            val responseText = if (code == 200) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else ""
            HttpResult(code, responseText)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Holds the upload key, server URL, last stored point, last contact time and the
     * server-provided distance and upload interval.
     */
    @JvmStatic fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("trip_tracker", Context.MODE_PRIVATE)
}

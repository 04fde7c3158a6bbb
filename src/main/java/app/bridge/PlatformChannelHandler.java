/*
 * Answers method-channel calls for the main activity, and the mode given to the constructor picks
 * which set of methods is served. Mode 0 opens a system chooser to view a URI, and mode 1 writes
 * PDF bytes into the shared Downloads collection. Any other mode drives trip tracking through
 * TripTracker's static helpers and schedules a periodic watchdog job. Recognised methods reply
 * through result.success, and unknown method names get notImplemented.
 */
package app.bridge;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import channel.CallHandler;
import channel.CallResult;
import channel.ChannelCall;

import ir.hibar.driver.MainActivity;
import ir.hibar.driver.TripWatchdogWorker;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;

/**
 * Method channel handler for {@link MainActivity}. {@code mode} selects the
 * channel: 0 opens a chooser for a document, 1 saves PDFs to Downloads and any
 * other value controls trip tracking through {@link TripTracker}.
 */
public final class PlatformChannelHandler implements CallHandler {
    /**
     * Fixed at construction; selects the branch of onMethodCall that handles every call on this
     * instance.
     */
    public final int mode;
    public final MainActivity activity;

    public PlatformChannelHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(ChannelCall call, CallResult result) {
        switch (mode) {
            case 0: {
                final String method = call.method;
                if ("openChooser".equals(method)) {
                    // A missing uri argument makes requireNonNull throw before any reply is sent.
                    Uri documentUri = Uri.parse((String) Objects.requireNonNull(call.argument("uri")));
                    Intent intent = new Intent(Intent.ACTION_VIEW, documentUri);
                    // resolveActivity returns null when no installed app handles ACTION_VIEW for
                    // this URI; replying false in that case keeps startActivity from being called
                    // with no target.
                    if (intent.resolveActivity(activity.getPackageManager()) == null) {
                        result.success(false);
                    } else {
                        Intent chooser = Intent.createChooser(intent, (CharSequence) call.argument("title"));
                        activity.startActivity(chooser);
                        result.success(true);
                    }
                } else {
                    result.notImplemented();
                }
                return;
            }

            case 1: {
                final String method = call.method;
                if ("savePdf".equals(method)) {
                    Context context = activity.getApplicationContext();

                    // Both name and bytes are required, and a missing one throws before anything
                    // is written.
                    String name = (String) Objects.requireNonNull(call.argument("name"));
                    byte[] bytes = (byte[]) Objects.requireNonNull(call.argument("bytes"));

                    // Stays false on releases before Q because only the MediaStore path below
                    // exists, so the caller receives false rather than an error.
                    boolean saved = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentResolver contentResolver = context.getContentResolver();
                        Uri downloadsUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                        // Replace any earlier download with the same name
                        try {
                            // Deleting rows with the same display name first means the new file
                            // replaces an earlier one; a SecurityException here is swallowed so
                            // that the insert still runs.
                            contentResolver.delete(downloadsUri, "_display_name = ?", new String[]{name});
                        } catch (SecurityException ignored) {
                        }
                        ContentValues values = new ContentValues();
                        values.put("_display_name", name);
                        values.put("mime_type", "application/pdf");
                        // With is_pending set to 1, other apps cannot see the entry while its
                        // bytes are written; the flag is set back to 0 only after a full write and
                        // close.
                        values.put("is_pending", 1);
                        Uri entryUri = contentResolver.insert(downloadsUri, values);
                        // insert can return null, in which case nothing is written and saved stays
                        // false.
                        if (entryUri != null) {
                            try {
                                OutputStream stream = contentResolver.openOutputStream(entryUri);
                                if (stream == null) {
                                    throw new IllegalStateException("No stream");
                                }
                                try {
                                    // If the write fails, closeFinally closes the stream while
                                    // keeping the write error as the primary one, and the rethrow
                                    // sends it to the outer catch.
                                    stream.write(bytes);
                                } catch (Throwable writeError) {
                                    CloseableKt.closeFinally(stream, writeError);
                                    throw writeError;
                                }
                                stream.close();
                                // The values are cleared so that the update changes only
                                // is_pending and leaves the name and MIME type untouched.
                                values.clear();
                                values.put("is_pending", 0);
                                contentResolver.update(entryUri, values, null, null);
                                saved = true;
                            } catch (Exception error) {
                                // Drop the incomplete entry
                                contentResolver.delete(entryUri, null, null);
                            }
                        }
                    }
                    result.success(saved);
                } else {
                    result.notImplemented();
                }
                return;
            }

            default: {
                Context context = activity.getApplicationContext();
                String method = call.method;
                // A null method name goes to notImplemented, because switching on a null String
                // would throw NullPointerException.
                if (method != null) {
                    switch (method) {
                        case "status": {
                            // Map sized for three entries whose keys keep insertion order: the
                            // tracking flag, the pending point count and the background-location
                            // flag.
                            Map<String, Object> status = new LinkedHashMap<>(MapsKt.mapCapacity(3));
                            status.put("active", TripTracker.isTrackingEnabled(context));
                            status.put("queued", TripTracker.countPendingPoints(context));
                            // Before Q there is no separate background-location permission, so the
                            // flag is reported as true there.
                            status.put("background", Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
                            result.success(status);
                            return;
                        }
                        case "stop": {
                            TripTracker.stopTracking(context);
                            result.success(null);
                            return;
                        }
                        case "start": {
                            // All four arguments are required; the two numeric ones accept any
                            // Number and are cut down by intValue, so 2.9 becomes 2.
                            String uploadKey = (String) Objects.requireNonNull(call.argument("uploadKey"));
                            String uploadUrl = (String) Objects.requireNonNull(call.argument("uploadUrl"));
                            int minDistance = ((Number) Objects.requireNonNull(call.argument("minDistanceMeters"))).intValue();
                            int minutes = ((Number) Objects.requireNonNull(call.argument("uploadIntervalMinutes"))).intValue();
                            // The settings go into TripTracker's preferences through apply, which
                            // writes them asynchronously, before location updates begin.
                            TripTracker.getPrefs(context).edit().putString("upload_key", uploadKey).putString("url", uploadUrl).putInt("min_distance", minDistance).putInt("upload_minutes", minutes).apply();
                            TripTracker.startLocationUpdates(context);
                            TripTracker.sendLastKnownLocation(context);
                            // KEEP leaves an already scheduled trip_watchdog job untouched, so
                            // repeated start calls neither add duplicates nor restart its
                            // 15-minute period.
                            WorkManager.getInstance(context).enqueueUniquePeriodicWork("trip_watchdog", ExistingPeriodicWorkPolicy.KEEP, new PeriodicWorkRequest.Builder(TripWatchdogWorker.class, 15L, TimeUnit.MINUTES).build());
                            result.success(null);
                            return;
                        }
                        case "refresh": {
                            // Repeats the location steps of start without saving any settings,
                            // then calls scheduleUpload with 0L.
                            TripTracker.startLocationUpdates(context);
                            TripTracker.sendLastKnownLocation(context);
                            TripTracker.scheduleUpload(context, 0L);
                            result.success(null);
                            return;
                        }
                        default:
                            result.notImplemented();
                            return;
                    }
                } else {
                    result.notImplemented();
                }
            }
        }
    }
}

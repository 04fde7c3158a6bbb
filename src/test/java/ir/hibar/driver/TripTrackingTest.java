/*
 * Robolectric tests of trip tracking end to end: start over the trip channel, fixes reaching
 * TripLocationReceiver, the upload and watchdog workers, and stop. Each test launches the app and
 * grants fine location. It also runs a TrackingServer on a free port that reads its answers from a
 * temp keys file, so a test changes the server's reply by rewriting that file. Work runs only when
 * Device.runWork marks it due. The queue is read straight from TripTracker's points file, one
 * bracketed time, latitude and longitude per line.
 */
package ir.hibar.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.bridge.TripTracker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class TripTrackingTest {
    private static final String TRIP = "ir.hibar.driver/trip";

    private Application app;
    /**
     * Rewritten partway through a test to change what the server answers for a key.
     */
    private Path keys;
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        Device.launch();
        app = RuntimeEnvironment.getApplication();
        keys = Files.createTempFile("keys", ".txt");
        // The server's line for trip-7. The upload test sees min_distance and upload_minutes take
        // the last two numbers. anUnknownKeyOrAnEndedTripStopsTracking shows that an unlisted key,
        // or false in the second field, ends tracking.
        Files.writeString(keys, "trip-7 true 1000 5\n");
        // Port 0 lets the server take a free port, which url() reads back.
        server = new TrackingServer(0, keys);
        Device.grant(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        Files.deleteIfExists(keys);
    }

    @Test
    public void startStatusAndStop() throws Exception {
        Location older = Device.gpsFix(35.70, 51.40, 20);
        Location newest = Device.gpsFix(35.71, 51.41, 20);
        // The network provider holds the older fix and gps the newer one; start queues only the
        // newer.
        shadowOf(Device.locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, older);
        shadowOf(Device.locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, newest);

        assertNull(start());
        SharedPreferences prefs = TripTracker.getPrefs(app);
        assertEquals("trip-7", prefs.getString("upload_key", null));
        assertEquals(url(), prefs.getString("url", null));
        assertEquals(1000, prefs.getInt("min_distance", 0));
        assertEquals(5, prefs.getInt("upload_minutes", 0));
        // One registration each for gps, network and passive.
        for (String provider : List.of("gps", "network", "passive")) {
            assertEquals(provider, 1, shadowOf(Device.locationManager()).getLocationUpdatePendingIntents(provider).size());
        }
        assertEquals(List.of(point(newest)), queued());
        WorkInfo watchdog = works("trip_watchdog").get(0);
        assertEquals(WorkInfo.State.ENQUEUED, watchdog.getState());
        // The watchdog repeats every 15 minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(15), watchdog.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(WorkInfo.State.ENQUEUED, works("trip_upload").get(0).getState());

        // queued is 1 from the fix start added. background turns true as soon as the permission is
        // granted, with no restart.
        assertEquals(status(true, 1, false), UiCalls.send(TRIP, "status", null));
        Device.grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals(status(true, 1, true), UiCalls.send(TRIP, "status", null));

        assertNull(UiCalls.send(TRIP, "stop", null));
        // stop removes every location registration; assertStopped checks the settings, the queue
        // and both works.
        assertTrue(shadowOf(Device.locationManager()).getLocationUpdatePendingIntents().isEmpty());
        assertStopped();
        assertEquals(status(false, 0, true), UiCalls.send(TRIP, "status", null));
    }

    @Test
    public void startWithoutLocationPermissionOnlyStoresTheSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(Device.locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, Device.gpsFix(35.7, 51.4, 20));

        start();
        assertEquals("trip-7", TripTracker.getPrefs(app).getString("upload_key", null));
        assertTrue(shadowOf(Device.locationManager()).getLocationUpdatePendingIntents().isEmpty());
        // The last known fix is not queued either.
        assertEquals(0, TripTracker.countPendingPoints(app));
    }

    @Test
    public void aReportedFixIsQueuedAndSchedulesAnUpload() throws Exception {
        start();
        Device.runWork("trip_upload"); // asked for by the watchdog's first run
        Location fix = Device.gpsFix(35.70, 51.40, 12);
        Device.report(fix);

        assertEquals(List.of(point(fix)), queued());
        WorkInfo upload = works("trip_upload").get(0);
        assertEquals(WorkInfo.State.ENQUEUED, upload.getState());
        // A new fix asks for an upload delayed by uploadIntervalMinutes, 5 here.
        assertEquals(TimeUnit.MINUTES.toMillis(5), upload.getInitialDelayMillis());
    }

    @Test
    public void fixesFailingTheRulesAreDropped() throws Exception {
        start();
        Location first = Device.gpsFix(35.70, 51.40, 10);
        receive(first);
        // Dropped: accuracy of 1600 m and a jump of a whole degree of latitude within a minute.
        receive(Device.gpsFix(36.70, 51.40, 1600));
        Location earlier = Device.gpsFix(36.70, 51.40, 10);
        // Same time as first, so not newer.
        earlier.setTime(first.getTime());
        receive(earlier);
        // 0.005 degrees of latitude is about 556 m from first, under the 1000 m minDistanceMeters,
        // so it is dropped.
        receive(Device.gpsFix(35.705, 51.40, 10));
        Location far = Device.gpsFix(35.71, 51.40, 10);
        // 0.01 degrees is about 1112 m from first, so it is kept.
        receive(far);

        assertEquals(List.of(point(first), point(far)), queued());
    }

    @Test
    public void uploadSendsTheQueueInBatchesAndAppliesTheServerSettings() throws Exception {
        start();
        // Rewritten after start, so only the upload sees the new settings.
        Files.writeString(keys, "trip-7 true 250 10\n");
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 201; i++) {
            // Times a minute apart, in seconds, in the same form as point().
            lines.add("[" + (1_700_000_000 + i * 60) + ",35.7,51.4]");
        }
        Files.write(TripTracker.INSTANCE.getPointsFile(app).toPath(), lines);

        Device.runWork("trip_upload");

        assertEquals(WorkInfo.State.SUCCEEDED, works("trip_upload").get(0).getState());
        assertEquals(201, server.points.get("trip-7").size());
        // 201 points took two posts, so a batch holds between 101 and 200 points.
        assertEquals(2, server.posts.get());
        assertEquals(0, TripTracker.countPendingPoints(app));
        SharedPreferences prefs = TripTracker.getPrefs(app);
        assertEquals(250, prefs.getInt("min_distance", 0));
        assertEquals(10, prefs.getInt("upload_minutes", 0));
        assertTrue(prefs.getLong("last_contact", 0) > 0);
        // The new 250 m is applied to the gps request registered again.
        assertEquals(250f, shadowOf(Device.locationManager()).getLocationRequests("gps").get(0).getMinUpdateDistanceMeters(), 0f);
    }

    @Test
    public void anUnknownKeyOrAnEndedTripStopsTracking() throws Exception {
        // One pass uses a key the server doesn't list, the other marks trip-7 false. Each pass
        // starts again after the previous one stopped tracking.
        for (String keysLine : List.of("other-trip true 1000 5\n", "trip-7 false 1000 5\n")) {
            start();
            receive(Device.gpsFix(35.70, 51.40, 10));
            Files.writeString(keys, keysLine);

            Device.runWork("trip_upload");
            assertStopped();
        }
    }

    @Test
    public void anUnreachableOrFailingServerKeepsTheQueueForARetry() throws Exception {
        start();
        receive(Device.gpsFix(35.70, 51.40, 10));
        // With its keys file gone the server fails; after stop it cannot be reached at all.
        Files.delete(keys);
        Device.runWork("trip_upload");
        assertRetried();

        server.stop();
        Device.runWork("trip_upload");
        assertRetried();
    }

    @Test
    public void refreshRegistersAgainAndUploadsAtOnce() throws Exception {
        start();
        // Uses up the upload that start asked for, so assertUploadDueNow sees the one refresh
        // schedules.
        Device.runWork("trip_upload");
        Location fix = lastKnownFixAfterUpdatesWereLost();

        assertNull(UiCalls.send(TRIP, "refresh", null));
        assertEquals(1, shadowOf(Device.locationManager()).getLocationUpdatePendingIntents("gps").size());
        assertUploadDueNow();
        Device.runWork("trip_upload");
        assertEquals(1, server.points.get("trip-7").size());
        // The one point sent is the last known fix that refresh picked up.
        assertEquals(fix.getLatitude(), server.points.get("trip-7").get(0)[1], 0);
    }

    @Test
    public void watchdogKeepsARunningTripGoing() throws Exception {
        start();
        Device.runWork("trip_upload");
        // 61 minutes ago, just past ONE_HOUR_MILLIS.
        TripTracker.getPrefs(app).edit().putLong("last_contact", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(61)).apply();
        Location fix = lastKnownFixAfterUpdatesWereLost();

        Device.runWork("trip_watchdog");
        assertEquals(1, shadowOf(Device.locationManager()).getLocationUpdatePendingIntents("gps").size());
        assertEquals(List.of(point(fix)), queued());
        assertUploadDueNow();
    }

    @Test
    public void watchdogLeavesARecentOrEndedTripAlone() throws Exception {
        start();
        Device.runWork("trip_upload");
        // The upload has just set last_contact, so the watchdog schedules nothing and trip_upload
        // stays SUCCEEDED.
        Device.runWork("trip_watchdog");
        assertEquals(WorkInfo.State.SUCCEEDED, works("trip_upload").get(0).getState());

        UiCalls.send(TRIP, "stop", null);
        // stop cancelled the periodic watchdog, so a one-off watchdog is enqueued. With no delay
        // or constraints it runs at once and, finding tracking off, does nothing.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(TripWatchdogWorker.class));
        assertTrue(shadowOf(Device.locationManager()).getLocationUpdatePendingIntents().isEmpty());
        assertEquals(WorkInfo.State.SUCCEEDED, works("trip_upload").get(0).getState());
    }

    private Object start() {
        return UiCalls.send(TRIP, "start",
                Map.of("uploadKey", "trip-7", "uploadUrl", url(), "minDistanceMeters", 1000, "uploadIntervalMinutes", 5));
    }

    private Location lastKnownFixAfterUpdatesWereLost() {
        // Removing updates with the pending intent TripTracker builds drops the tracker's
        // registration, as if the system had lost it.
        Device.locationManager().removeUpdates(TripTracker.INSTANCE.createLocationPendingIntent(app));
        Location fix = Device.gpsFix(35.70, 51.40, 10);
        shadowOf(Device.locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return fix;
    }

    private String url() {
        return "http://localhost:" + server.port() + "/points";
    }

    /** The location system's broadcast of one fix to the receiver. */
    private void receive(Location fix) {
        // An explicit broadcast to the receiver, delivered when the main looper idles.
        app.sendBroadcast(new Intent(app, TripLocationReceiver.class).putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> queued() throws Exception {
        File points = TripTracker.INSTANCE.getPointsFile(app);
        // No points file means an empty queue.
        return points.exists() ? Files.readAllLines(points.toPath()) : List.of();
    }

    private static String point(Location fix) {
        // Seconds, latitude, longitude; e.g. a fix at 90500 ms at 35.7, 51.4 gives [90,35.7,51.4].
        return "[" + fix.getTime() / 1000 + "," + fix.getLatitude() + "," + fix.getLongitude() + "]";
    }

    private List<WorkInfo> works(String name) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    private void assertStopped() throws Exception {
        // After stop: no upload_key, no points file, and both works cancelled.
        assertFalse(TripTracker.getPrefs(app).contains("upload_key"));
        assertFalse(TripTracker.INSTANCE.getPointsFile(app).exists());
        assertEquals(WorkInfo.State.CANCELLED, works("trip_watchdog").get(0).getState());
        assertEquals(WorkInfo.State.CANCELLED, works("trip_upload").get(0).getState());
    }

    private void assertUploadDueNow() throws Exception {
        WorkInfo upload = works("trip_upload").get(0);
        assertEquals(WorkInfo.State.ENQUEUED, upload.getState());
        // A zero initial delay means the upload is due now.
        assertEquals(0, upload.getInitialDelayMillis());
    }

    private void assertRetried() throws Exception {
        WorkInfo upload = works("trip_upload").get(0);
        assertEquals(WorkInfo.State.ENQUEUED, upload.getState());
        // The run count shows the work ran. Because it is enqueued again with the one point still
        // queued, it asked for a retry.
        assertTrue(upload.getRunAttemptCount() > 0);
        assertEquals(1, TripTracker.countPendingPoints(app));
    }

    private static Map<String, Object> status(boolean active, int queued, boolean background) {
        return Map.of("active", active, "queued", queued, "background", background);
    }
}

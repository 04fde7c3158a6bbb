/*
 * Plays the device's part for the tests and AppRun. launch sets up the test WorkManager, the
 * downloads provider and MainActivity, and the other methods act for the user, the location system
 * and the scheduler. Fix times come from one static clock. Delayed or periodic work runs only when
 * runWork marks it due, so tests decide when uploads and watchdog checks happen.
 */
package ir.hibar.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Plays the device's part around the app: its start, the user, the location system and WorkManager's scheduler. */
final class Device {
    /**
     * Time of the last fix made. It is static, so launch does not reset it.
     */
    private static long lastFixAt;

    private Device() {
    }

    /** Starts the app as Android does, WorkManager first, as the manifest's startup provider would. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // With SynchronousExecutor, work with no delay or constraints runs at once on the calling
        // thread; delayed, constrained or periodic work waits for runWork.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        DeviceDownloads.install();
        // setup carries the activity through creation and resume, so its channels are registered
        // before this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Installs an app that views uris of that scheme. */
    static void installViewer(String scheme) {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A filter can only be added to an activity the package manager knows. Adding the activity
        // only if it is missing lets several schemes share one viewer.
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit activity intents match only filters with the default category, so without it
        // the viewer would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(viewer, filter);
    }

    static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A gps fix, a minute after the one before. */
    static Location gpsFix(double lat, double lng, float accuracy) {
        // Each fix is at least a minute after the previous one. e.g. two fixes made in the same
        // millisecond T get T and T+60000; once the clock passes that, the clock value is used.
        lastFixAt = Math.max(System.currentTimeMillis(), lastFixAt + 60_000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(lastFixAt);
        // Elapsed realtime is taken from the same value, so both of a fix's clocks order fixes
        // alike.
        location.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(lastFixAt));
        return location;
    }

    /** The location system reports a fix to what is registered for its provider. */
    static void report(Location fix) {
        shadowOf(locationManager()).simulateLocation(fix);
        // Idling the main looper delivers the broadcast queued by the simulated fix to
        // TripLocationReceiver before report returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the enqueued work of those names, as if its delay had passed and its constraints were met. */
    static void runWork(String... uniqueNames) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        for (String name : uniqueNames) {
            for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()) {
                // Only enqueued work is marked; running, finished or cancelled entries are left as
                // they are.
                if (work.getState() == WorkInfo.State.ENQUEUED) {
                    driver.setAllConstraintsMet(work.getId());
                    driver.setInitialDelayMet(work.getId());
                    // Periodic work such as trip_watchdog also needs its period marked as passed
                    // before it runs again.
                    if (work.getPeriodicityInfo() != null) {
                        driver.setPeriodDelayMet(work.getId());
                    }
                }
            }
        }
    }
}

package app.bridge;

import android.util.Log;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import ir.hibar.driver.CargoApplication;

import java.io.File;

/**
 * Writes every uncaught exception to a timestamped file under
 * {@code files/crash_native} and then hands it on to the previous handler.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public final CargoApplication application;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(CargoApplication application, Thread.UncaughtExceptionHandler defaultHandler) {
        this.application = application;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        // Everything that can fail while saving sits in this try, so the exception still reaches
        // the previous handler even when no file can be written.
        try {
            final File crashDir = new File(application.getFilesDir(), "crash_native");
            // The mkdirs result is not checked: an existing directory is fine, and any other
            // failure shows up when the file is written.
            crashDir.mkdirs();
            long timestamp = System.currentTimeMillis();
            // Files are named by epoch milliseconds, so two crashes in the same millisecond share
            // one name.
            File crashFile = new File(crashDir, timestamp + ".txt");

            String stackTrace = Log.getStackTraceString(throwable);
            FilesKt.writeText(crashFile, timestamp + "\n" + stackTrace, Charsets.UTF_8);
        } catch (Exception ignored) {
            // Failures while writing the crash file are ignored
        }

        // Pass the exception on to the previously installed handler
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}

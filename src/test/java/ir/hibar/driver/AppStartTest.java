/*
 * Robolectric tests of app start: the crash handler the application installs, and the answers of
 * the three channels before anything else happens. Two tests start the application again over a
 * handler that only records what it gets, so the new CrashHandler wraps the recorder as its
 * previous handler. They then let an exception escape a new thread and check what was saved and
 * what was passed on. The default handler is process-wide, so launch saves it and restore puts it
 * back.
 */
package ir.hibar.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.bridge.CrashHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Thread.UncaughtExceptionHandler saved;
    /**
     * The throwable the recording handler last got. It is set on the crashing thread and read
     * after join.
     */
    private Throwable handedOn;

    @Before
    public void launch() {
        saved = Thread.getDefaultUncaughtExceptionHandler();
        Device.launch();
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    @Test
    public void startInstallsTheCrashHandlerAndAnswersTheThreeChannels() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CargoApplication);
        // The installed default is a CrashHandler holding this application.
        assertSame(app, ((CrashHandler) Thread.getDefaultUncaughtExceptionHandler()).application);

        assertEquals(UiCalls.NOT_IMPLEMENTED, UiCalls.send("ir.hibar.driver/open", "share", null));
        assertEquals(UiCalls.NOT_IMPLEMENTED, UiCalls.send("ir.hibar.driver/downloads", "open", null));
        assertEquals(UiCalls.NOT_IMPLEMENTED, UiCalls.send("ir.hibar.driver/trip", "pause", null));
        // Before any trip starts: not active, nothing queued, and no background location
        // permission.
        assertEquals(Map.of("active", false, "queued", 0, "background", false),
                UiCalls.send("ir.hibar.driver/trip", "status", null));
    }

    @Test
    public void uncaughtExceptionIsSavedAndHandedOn() throws Exception {
        File dir = new File(startWithRecordingHandler().getFilesDir(), "crash_native");
        throwOnNewThread();

        assertTrue(handedOn instanceof IllegalStateException);
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        String name = files[0].getName();
        String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(name.matches("\\d+\\.txt"));
        // The name is digits plus .txt, and the text begins with the same digits, a newline, then
        // the exception's toString, e.g. 123.txt begins with 123 followed by
        // java.lang.IllegalStateException: lost fix.
        assertTrue(text.startsWith(name.replace(".txt", "") + "\njava.lang.IllegalStateException: lost fix"));
        assertTrue(text.contains("at ir.hibar.driver.AppStartTest"));
    }

    @Test
    public void exceptionReachesThePreviousHandlerWhenNoFileCanBeWritten() throws Exception {
        File blocker = new File(startWithRecordingHandler().getFilesDir(), "crash_native");
        // A plain file sits where the crash_native directory would go, so nothing can be written
        // there. The exception must still be passed on and the file left as it was.
        assertTrue(blocker.createNewFile());
        throwOnNewThread();

        assertTrue(handedOn instanceof IllegalStateException);
        assertTrue(blocker.isFile());
    }

    /** Starts the application again, as Android does, over a handler that records what it gets. */
    private Application startWithRecordingHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn = throwable);
        Application app = RuntimeEnvironment.getApplication();
        // Running onCreate again installs a new CrashHandler whose previous handler is the
        // recorder set just above.
        app.onCreate();
        return app;
    }

    private static void throwOnNewThread() throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("lost fix");
        });
        thread.start();
        // The uncaught handler runs on the crashing thread before that thread ends, so after join
        // both handedOn and the saved file are in place.
        thread.join();
    }
}

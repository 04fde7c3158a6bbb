/*
 * Robolectric tests of the open and downloads channels against a launched MainActivity.
 * openChooser is checked through the intent the activity starts. savePdf is checked through the
 * Downloads rows that DeviceDownloads serves and the file each row's _data names. Each test
 * launches afresh, so no viewer exists unless the test installs one.
 */
package ir.hibar.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentChannelsTest {
    private static final String OPEN = "ir.hibar.driver/open";
    private static final String DOWNLOADS = "ir.hibar.driver/downloads";

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Device.launch();
    }

    @Test
    public void openChooserStartsAChooserForTheViewerOfTheUri() {
        // Lets an activity resolve ACTION_VIEW for content uris, so the chooser has something to
        // offer.
        Device.installViewer("content");
        assertEquals(true, UiCalls.send(OPEN, "openChooser", Map.of("uri", "content://docs/waybill.pdf", "title", "Open with")));
        // The started intent is the chooser, with the view intent nested inside it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Open with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://docs/waybill.pdf"), view.getData());
    }

    @Test
    public void openChooserWithoutAViewerStartsNothing() {
        // Nothing resolves the view intent, so the call answers false.
        assertEquals(false, UiCalls.send(OPEN, "openChooser", Map.of("uri", "content://docs/waybill.pdf", "title", "Open with")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savePdfReplacesTheEarlierDownloadOfThatName() throws Exception {
        assertEquals(true, UiCalls.send(DOWNLOADS, "savePdf", Map.of("name", "waybill.pdf", "bytes", new byte[] {1, 2, 3})));
        // A second save under the same name: the row count stays at 1 and the file holds the
        // second call's bytes.
        assertEquals(true, UiCalls.send(DOWNLOADS, "savePdf", Map.of("name", "waybill.pdf", "bytes", new byte[] {4, 5})));

        try (Cursor rows = downloads()) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("waybill.pdf", rows.getString(rows.getColumnIndexOrThrow("_display_name")));
            assertEquals("application/pdf", rows.getString(rows.getColumnIndexOrThrow("mime_type")));
            // The row ends with is_pending 0, though lastInsertPending shows it was inserted with
            // 1. So the entry went in pending and was later set to 0.
            assertEquals(0, rows.getInt(rows.getColumnIndexOrThrow("is_pending")));
            File file = new File(rows.getString(rows.getColumnIndexOrThrow("_data")));
            assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(file.toPath()));
        }
        assertEquals(Integer.valueOf(1), DeviceDownloads.lastInsertPending);
    }

    @Test
    public void savePdfRemovesTheEntryWhenTheWriteFails() throws Exception {
        // The Download folder can't be made, so no file can be written.
        assertTrue(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).createNewFile());

        // The call answers false and leaves no row behind.
        assertEquals(false, UiCalls.send(DOWNLOADS, "savePdf", Map.of("name", "waybill.pdf", "bytes", new byte[] {1})));
        try (Cursor rows = downloads()) {
            assertEquals(0, rows.getCount());
        }
        // saveImage answers NOT_IMPLEMENTED.
        assertEquals(UiCalls.NOT_IMPLEMENTED, UiCalls.send(DOWNLOADS, "saveImage", Map.of()));
    }

    private Cursor downloads() {
        // A null projection, selection and sort order give every column of every row.
        return activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null);
    }
}

/*
 * Test provider for the MediaStore authority. It passes every call to the provider it replaces,
 * except a delete on the whole Downloads collection. That delete looks up the ids the selection
 * matches and deletes each one singly, so a selection delete works as it does on a device. insert
 * also records is_pending for DocumentChannelsTest.
 */
package ir.hibar.driver;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device's MediaStore: Robolectric's own, which deletes single entries only, made to delete
 * the entries that a selection matches on the whole Downloads collection, as a device does.
 */
final class DeviceDownloads extends ContentProvider {
    /** is_pending of the last entry inserted, as it was inserted. */
    static Integer lastInsertPending;

    /**
     * Looked up while this provider is being constructed, which install does before registering
     * it, so it is the provider already serving the Downloads uri.
     */
    private final ContentProvider store = ShadowContentResolver.getProvider(MediaStore.Downloads.EXTERNAL_CONTENT_URI);

    static void install() {
        Robolectric.setupContentProvider(DeviceDownloads.class, MediaStore.AUTHORITY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Item uris and other collections go straight through.
        if (!uri.equals(MediaStore.Downloads.EXTERNAL_CONTENT_URI)) {
            return store.delete(uri, selection, selectionArgs);
        }
        int deleted = 0;
        try (Cursor rows = store.query(uri, new String[] {"_id"}, selection, selectionArgs, null)) {
            while (rows.moveToNext()) {
                // e.g. a selection matching two rows gives two single-row deletes and returns 2; a
                // selection matching none returns 0.
                deleted += store.delete(ContentUris.withAppendedId(uri, rows.getLong(0)), null, null);
            }
        }
        return deleted;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return store.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return store.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Null when the values have no is_pending.
        lastInsertPending = values.getAsInteger("is_pending");
        return store.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return store.update(uri, values, selection, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return store.openFile(uri, mode);
    }
}

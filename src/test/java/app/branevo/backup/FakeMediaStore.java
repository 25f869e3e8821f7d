/*
 * Test double for the phone's media library (authority "media"): an in-memory table with the
 * MediaStore columns the app reads, files on disk for the bytes, and the version and generation
 * calls. Robolectric has no media provider of its own.
 */
package app.branevo.backup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

public final class FakeMediaStore extends ContentProvider {
    /**
     * SQLiteDatabase.create(null) makes an in-memory database, so each provider instance starts
     * empty.
     */
    SQLiteDatabase db;
    /**
     * Counts up once per added file; both generation columns and the get_generation call report
     * it.
     */
    long generation;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // One table holds images and videos alike; duration, is_pending and is_trashed default to
        // 0, and add never sets them.
        db.execSQL("CREATE TABLE files(_id INTEGER PRIMARY KEY AUTOINCREMENT,_display_name TEXT,mime_type TEXT,"
                + "_size INTEGER,datetaken INTEGER,date_added INTEGER,date_modified INTEGER,relative_path TEXT,"
                + "volume_name TEXT,duration INTEGER DEFAULT 0,media_type INTEGER,is_pending INTEGER DEFAULT 0,"
                + "is_trashed INTEGER DEFAULT 0,generation_added INTEGER,generation_modified INTEGER,_data TEXT)");
        return true;
    }

    /** Adds a file to DCIM/Camera/ on the primary volume and returns its item URI. */
    Uri add(String name, byte[] bytes, long takenMs) throws Exception {
        // Only the .mp4 suffix marks a video; any other name is stored as a JPEG image.
        boolean video = name.endsWith(".mp4");
        // The bytes go to a temporary file whose path is kept in _data, which openFile reads back.
        File file = File.createTempFile("media", name);
        Files.write(file.toPath(), bytes);
        ContentValues row = new ContentValues();
        row.put("_display_name", name);
        row.put("mime_type", video ? "video/mp4" : "image/jpeg");
        row.put("_size", bytes.length);
        row.put("datetaken", takenMs);
        // date_added is in seconds, and date_modified is the taken time cut to seconds, so a taken
        // time of 1,700,000,000,123 ms is stored as 1,700,000,000.
        row.put("date_added", System.currentTimeMillis() / 1000);
        row.put("date_modified", takenMs / 1000);
        row.put("relative_path", "DCIM/Camera/");
        row.put("volume_name", MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // MediaStore's media type values: 1 for an image, 3 for a video.
        row.put("media_type", video ? 3 : 1);
        // Both generation columns get the new counter value, so the first file added has 1 in
        // each.
        row.put("generation_added", ++generation);
        row.put("generation_modified", generation);
        row.put("_data", file.getPath());
        long id = db.insert("files", null, row);
        // Observers of the images collection are told of every add, videos included.
        getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // The returned URI points into the images or video collection, but where() reads only the
        // volume and the trailing id from it.
        return ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * Counts every row, whatever its volume or media type.
     */
    int count() {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM files", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** content://media/<volume>/... with an optional trailing id. */
    String where(Uri uri, String selection) {
        // The first path segment is the volume. "external" matches every row through the
        // always-true "1"; any other volume is quoted with sqlEscapeString.
        String volume = uri.getPathSegments().get(0);
        String last = uri.getLastPathSegment();
        String where = volume.equals("external") ? "1" : "volume_name=" + android.database.DatabaseUtils.sqlEscapeString(volume);
        // A numeric last segment picks one row, so a URI ending "external_primary/images/media/7"
        // gives volume_name='external_primary' AND _id=7.
        if (last.matches("[0-9]+")) where += " AND _id=" + last;
        // The caller's selection goes in parentheses so an OR inside it can't get past the volume
        // and id conditions.
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    /**
     * The segments naming the collection are ignored, so a query on the images URI also returns
     * video rows.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query("files", projection, where(uri, selection), args, null, null, sort);
    }

    /**
     * Deletes rows matched the same way query does; the temporary files stay on disk.
     */
    @Override public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", where(uri, selection), args);
    }

    /**
     * Looks up the row's _data path and opens that file read-only, whatever mode is asked for; a
     * URI with no matching row throws FileNotFoundException.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /**
     * get_version always answers "v1" and get_generation answers the current counter; any other
     * method gets an empty bundle.
     */
    @Override public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if (method.equals("get_version")) out.putString(Intent.EXTRA_TEXT, "v1");
        if (method.equals("get_generation")) out.putLong(Intent.EXTRA_INDEX, generation);
        return out;
    }

    @Override public String getType(Uri uri) { return null; }
    /**
     * Adding rows through the resolver is not supported; rows come only from add.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

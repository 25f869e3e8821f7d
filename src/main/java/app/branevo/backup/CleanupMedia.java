/*
 * The phone side of Free up space: lists a folder's images and videos from MediaStore as Items,
 * hashes a file's original bytes, and deletes a file only while it is still the exact file that
 * was checked (same size and modified time). Every step stops once the shared cancelled flag is
 * set.
 */
package app.branevo.backup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

final class CleanupMedia {
    final Context context;
    final AtomicBoolean cancelled;
    final CancellationSignal signal = new CancellationSignal();

    CleanupMedia(Context context, AtomicBoolean cancelled) {
        this.context = context;
        this.cancelled = cancelled;
    }

    void check() {
        if (cancelled.get()) throw new CancellationException();
    }

    void cancel() {
        cancelled.set(true);
        signal.cancel();
    }

    /** The visible images and videos of one folder key, or of every folder when it is null. */
    List<Item> list(String folderKey) {
        check();
        List<Item> items = new ArrayList<>();
        LocalPhotos.Folder folder = null;
        List<String> args = new ArrayList<>();
        String where = LocalPhotos.visible();
        if (folderKey != null) {
            int separator = folderKey.indexOf('\n');
            if (separator < 1) throw new IllegalArgumentException("Folder is missing");
            folder = new LocalPhotos.Folder(folderKey.substring(0, separator),
                    folderKey.substring(separator + 1));
            where = LocalPhotos.folderWhere(folder, args);
        }
        List<String> columns = new ArrayList<>(Arrays.asList(LocalPhotos.projection()));
        columns.add("generation_modified");
        for (String volume : folder != null ? Collections.singleton(folder.volume)
                : MediaStore.getExternalVolumeNames(context)) {
            check();
            String version = MediaStore.getVersion(context, volume);
            Bundle query = new Bundle();
            query.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, where);
            query.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args.toArray(new String[0]));
            try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri(volume),
                    columns.toArray(new String[0]), query, signal)) {
                if (cursor == null) throw new IllegalStateException("Media library is unavailable");
                int generation = cursor.getColumnIndexOrThrow("generation_modified");
                while (cursor.moveToNext()) {
                    check();
                    items.add(new Item(new LocalPhotos.Photo(cursor), cursor.getLong(generation), version));
                }
            }
        }
        return items;
    }

    /** SHA-256 of the original bytes; a file whose length differs from the listed size fails. */
    String hash(Item item) throws IOException {
        check();
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException(e);
        }
        long size = 0;
        byte[] buffer = new byte[256 * 1024];
        try (InputStream input = OriginalFiles.open(context, item.uri)) {
            for (int read; (read = input.read(buffer)) != -1; ) {
                check();
                digest.update(buffer, 0, read);
                size += read;
            }
        }
        if (size != item.size) throw new IOException("“" + item.name + "” changed.");
        StringBuilder text = new StringBuilder();
        for (byte value : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }

    /** Deletes the file only if its size and modified time are still the ones that were checked. */
    boolean removeExact(Item item) {
        check();
        return context.getContentResolver().delete(Uri.parse(item.uri),
                MediaStore.MediaColumns.SIZE + "=? AND " + MediaStore.MediaColumns.DATE_MODIFIED + "=?",
                new String[]{Long.toString(item.size), Long.toString(item.modified)}) > 0;
    }

    static final class Item {
        final String uri, name, volume, version, folderKey, mime;
        final long size, generation, modified, added, taken;
        /** Filled by the lookup from a cache, the backup queue or a fresh hash. */
        String sha;

        Item(LocalPhotos.Photo photo, long generation, String version) {
            uri = photo.uri.toString();
            name = photo.name;
            size = photo.size;
            this.generation = generation;
            volume = photo.volume;
            this.version = version;
            folderKey = photo.folderKey;
            modified = photo.modified;
            added = photo.added;
            taken = photo.taken;
            mime = photo.mime;
        }

        Item(JSONObject json) throws JSONException {
            uri = json.getString("uri");
            name = json.getString("name");
            size = json.getLong("size");
            sha = json.has("sha") ? json.getString("sha") : null;
            generation = json.getLong("generation");
            volume = json.getString("volume");
            version = json.getString("version");
            folderKey = json.getString("folder_key");
            modified = json.getLong("modified");
            added = json.getLong("added");
            taken = json.getLong("taken");
            mime = json.getString("mime");
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("uri", uri).put("name", name).put("size", size)
                    .put("sha", sha).put("generation", generation).put("volume", volume)
                    .put("version", version).put("folder_key", folderKey).put("modified", modified)
                    .put("added", added).put("taken", taken).put("mime", mime);
        }

        boolean video() {
            return mime.startsWith("video/");
        }

        /** The same key LocalPhotos.Photo.source gives, so the backup queue's rows can be found. */
        String source() {
            return (video() ? "video:" + volume + ":" : "")
                    + ContentUris.parseId(Uri.parse(uri)) + ":" + modified + ":" + size;
        }

        /** Changes whenever MediaStore has touched the file since its hash was cached. */
        String signature() {
            return volume + ":" + version + ":" + generation + ":" + size + ":" + modified;
        }

        /** The local epoch day of the file's best date, or Long.MIN_VALUE when it has none. */
        long day(ZoneId zone) {
            long time = MediaDates.effective(taken, modified, added);
            return time == 0 ? Long.MIN_VALUE
                    : Instant.ofEpochMilli(time).atZone(zone).toLocalDate().toEpochDay();
        }

        /** includeUnknown is "All time": every file; otherwise dated files within start..end. */
        boolean inRange(boolean includeUnknown, long start, long end, ZoneId zone) {
            if (includeUnknown) return true;
            long day = day(zone);
            return day != Long.MIN_VALUE && day >= start && day <= end;
        }
    }
}

/*
 * Mirrors the phone's media library into the local photos table one storage volume at a time,
 * choosing for each volume between a full reconciliation and an incremental pass based on state
 * saved in media_scan. scan checks for cancellation and access, marks rows of volumes that have
 * disappeared as unavailable and flags them dirty, then calls scanVolume for each current volume
 * and saves the totals to preferences. scanVolume builds one MediaStore query and, inside a single
 * database transaction, calls upsert for each returned row before writing the volume's new state.
 * rows and reconciled add up across calls and nothing here resets them.
 */
package app.branevo.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Runs hybrid MediaStore reconciliation. */
final class MediaScanner {
    /**
     * A full reconciliation is forced once this much time has passed since the last one:
     * 86,400,000 ms is 24 hours.
     */
    static final long RECONCILE_MS = 86_400_000L;
    final Context context;
    final PhotoQueue queue;
    final Settings settings;
    final TransferControl control;
    /**
     * Total of cursor rows read by scanVolume; reconciled turns true once any volume takes the
     * full path.
     */
    int rows;
    boolean reconciled;

    MediaScanner(Context context, PhotoQueue queue, Settings settings, TransferControl control) {
        this.context = context;
        this.queue = queue;
        this.settings = settings;
        this.control = control;
    }

    /**
     * Throws SecurityException without photo and video permission and AccessRequired without
     * original-media access, before touching the database; returns the running row total.
     */
    int scan(boolean force) throws OriginalFiles.AccessRequired {
        control.check();
        if (!PhotoQueue.anyAccess(context)) {
            throw new SecurityException("Photo and video access is needed");
        }
        OriginalFiles.requireAccess(context);
        Set<String> folders = queue.enabledFolders();
        // Before API 29 a single volume named "legacy" is scanned, which keeps the media_scan keys
        // consistent.
        Set<String> volumes = Build.VERSION.SDK_INT >= 29
                ? MediaStore.getExternalVolumeNames(context)
                : Collections.singleton("legacy");
        // Volumes still recorded in media_scan but no longer reported by the system lose
        // availability for all their photos.
        try (Cursor previous = queue.getReadableDatabase().rawQuery(
                "SELECT volume FROM media_scan", null)) {
            while (previous.moveToNext()) {
                String volume = previous.getString(0);
                if (volumes.contains(volume)) continue;
                // folder_key values start with the volume name plus a newline; backslash, % and _
                // are escaped so the name matches literally under ESCAPE '\', e.g. "ab_c" becomes
                // "ab\_c\n%".
                String prefix = volume.replace("\\", "\\\\").replace("%", "\\%")
                        .replace("_", "\\_") + "\n%";
                queue.getWritableDatabase().execSQL(
                        "UPDATE photos SET available=0 WHERE folder_key LIKE ? ESCAPE '\\'",
                        new Object[]{prefix});
                // dirty=1 forces a full pass if this volume is reported again later.
                queue.getWritableDatabase().execSQL(
                        "UPDATE media_scan SET dirty=1 WHERE volume=?",
                        new Object[]{volume});
            }
        }
        for (String volume : volumes) {
            control.check();
            scanVolume(volume, folders, force);
        }
        control.check();
        // Saved only after every volume finishes; a cancellation thrown by control.check skips
        // this write.
        settings.prefs.edit().putLong("last_scan", System.currentTimeMillis())
                .putInt("last_scan_rows", rows)
                .putBoolean("last_scan_full", reconciled)
                .apply();
        return rows;
    }

    /**
     * Has no effect when an incremental pass on API 30+ finds the generation unchanged; otherwise
     * it queries the volume and commits all changes together.
     */
    void scanVolume(String volume, Set<String> folders, boolean force) {
        SQLiteDatabase db = queue.getWritableDatabase();
        long now = System.currentTimeMillis();
        boolean versioned = Build.VERSION.SDK_INT >= 30;
        String version = versioned ? MediaStore.getVersion(context, volume) : "legacy";
        // Without MediaStore generations the current time in seconds is stored as the generation.
        long generation = versioned ? MediaStore.getGeneration(context, volume) : now / 1000L;
        // A change in access scope or system time zone differs from the stored scope and forces a
        // full pass.
        String scoped = PhotoQueue.accessScope(context) + ",zone=" + ZoneId.systemDefault();
        String storedVersion = null;
        String storedScope = "";
        boolean dirty = false;
        long storedGeneration = 0, lastFull = 0, lastScan = 0;
        try (Cursor state = db.rawQuery(
                "SELECT version,generation,last_full,last_scan,scope,dirty FROM media_scan WHERE volume=?",
                new String[]{volume})) {
            if (state.moveToFirst()) {
                storedVersion = state.getString(0);
                storedGeneration = state.getLong(1);
                lastFull = state.getLong(2);
                lastScan = state.getLong(3);
                storedScope = state.getString(4);
                dirty = state.getInt(5) != 0;
            }
        }
        // A new MediaStore version or a generation lower than the stored one means stored
        // generation numbers can no longer be compared, so uploads are reset below.
        boolean invalidated = storedVersion != null
                && (!version.equals(storedVersion) || generation < storedGeneration);
        boolean full = force || storedVersion == null || invalidated || dirty
                || !scoped.equals(storedScope)
                || now - lastFull >= RECONCILE_MS;
        // Nothing changed since the last pass, so the query is skipped and last_scan stays as it
        // was.
        if (!full && versioned && generation == storedGeneration) return;
        reconciled |= full;

        List<String> scopedFolders = new ArrayList<>();
        // Enabled folder keys have the form "volume\nrelative_path"; only this volume's keys are
        // kept, with the prefix removed, to filter on relative_path.
        String volumePrefix = volume + "\n";
        for (String key : folders) {
            if (key.startsWith(volumePrefix))
                scopedFolders.add(key.substring(volumePrefix.length()));
        }
        String selection = LocalPhotos.types();
        List<String> args = new ArrayList<>();
        if (versioned) {
            // The upper bound is the generation read before querying. An incremental pass adds an
            // exclusive lower bound: stored 100 and current 140 select generations 101 to 140.
            selection += " AND generation_modified<=?";
            args.add(Long.toString(generation));
            if (!full) {
                selection += " AND generation_modified>?";
                args.add(Long.toString(storedGeneration));
            }
        } else if (!full) {
            selection += " AND (date_added>=? OR date_modified>=?)";
            // Legacy incremental passes look back 120 seconds before the last scan, clamped at 0:
            // a last_scan of 1,000,000 ms gives 1000 − 120 = 880 seconds.
            String lower = Long.toString(Math.max(0, lastScan / 1000 - 120));
            args.add(lower);
            args.add(lower);
        }
        // Full passes on API 29+ read only enabled folders; with none enabled, "AND 0" matches
        // nothing and the pass just marks the volume unavailable. Incremental passes are not
        // folder-filtered, so availability is decided later by folders.contains.
        if (full && Build.VERSION.SDK_INT >= 29) {
            if (scopedFolders.isEmpty()) {
                selection += " AND 0";
            } else {
                selection += " AND relative_path IN ("
                        + String.join(",", Collections.nCopies(scopedFolders.size(), "?"))
                        + ")";
                args.addAll(scopedFolders);
            }
        }
        String[] selectedColumns = LocalPhotos.projection();
        // Columns that are missing on older levels read as 0 through number(), so the row loop is
        // the same on every API level.
        if (versioned) {
            List<String> columns = new ArrayList<>(Arrays.asList(selectedColumns));
            Collections.addAll(columns, "generation_added", "generation_modified",
                    "is_pending", "is_trashed");
            selectedColumns = columns.toArray(new String[0]);
        } else if (Build.VERSION.SDK_INT >= 29) {
            List<String> columns = new ArrayList<>(Arrays.asList(selectedColumns));
            columns.add("is_pending");
            selectedColumns = columns.toArray(new String[0]);
        }
        Bundle query = new Bundle();
        query.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
        query.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args.toArray(new String[0]));
        Uri tableUri = Build.VERSION.SDK_INT >= 29
                ? MediaStore.Files.getContentUri(volume)
                : LocalPhotos.ALL_MEDIA;
        control.check();
        // control.query is passed as the query's CancellationSignal.
        try (Cursor cursor = context.getContentResolver().query(
                tableUri,
                selectedColumns,
                query, control.query)) {
            if (cursor == null) throw new IllegalStateException("Media library unavailable");
            // Marking, resets, upserts and the state write commit together; any exception rolls
            // them back and keeps the old media_scan row, so the next scan repeats this work.
            db.beginTransaction();
            try {
                String likeVolume = volume.replace("\\", "\\\\").replace("%", "\\%")
                        .replace("_", "\\_") + "\n%";
                if (full) {
                    // Every row of the volume is first marked unavailable; rows returned by the
                    // query are marked available again in upsert, so missing files stay
                    // unavailable.
                    db.execSQL("UPDATE photos SET available=0 WHERE folder_key LIKE ? ESCAPE '\\'",
                            new Object[]{likeVolume});
                }
                if (invalidated) {
                    // Rows up to the 64 GB limit lose their hash and upload progress and go back
                    // to pending with an original required.
                    db.execSQL("UPDATE photos SET state='pending',sha=NULL,upload=NULL,offset=0," +
                                    "needs_original=1,media_generation=0 " +
                                    "WHERE folder_key LIKE ? ESCAPE '\\' " +
                                    "AND size<=68719476736",
                            new Object[]{likeVolume});
                }
                while (cursor.moveToNext()) {
                    control.check();
                    rows++;
                    LocalPhotos.Photo photo = new LocalPhotos.Photo(cursor);
                    // A photo counts as present only with a positive size and when it is neither
                    // pending nor trashed.
                    boolean present = photo.size > 0
                            && number(cursor, "is_pending") == 0
                            && number(cursor, "is_trashed") == 0;
                    long mediaGeneration = number(cursor, "generation_modified");
                    // A photo is marked automatic when it was added at or after settings.since(),
                    // or, on an incremental generation pass, when it was added after the stored
                    // generation.
                    boolean generationAutomatic = photo.added >= settings.since()
                            || (versioned && storedVersion != null && !invalidated
                            && number(cursor, "generation_added") > storedGeneration);
                    upsert(db, photo, present && folders.contains(photo.folderKey),
                            generationAutomatic, mediaGeneration);
                }
                control.check();
                ContentValues state = new ContentValues();
                state.put("volume", volume);
                state.put("version", version);
                state.put("generation", generation);
                state.put("last_scan", now);
                state.put("last_full", full ? now : lastFull);
                state.put("scope", scoped);
                state.put("dirty", 0);
                db.insertWithOnConflict("media_scan", null, state, SQLiteDatabase.CONFLICT_REPLACE);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns 0 when the cursor lacks the column, which callers read as "not pending", "not
     * trashed" or "no generation".
     */
    static long number(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getLong(index);
    }

    /**
     * Rows are keyed on photo.source(); callers pass availability already combined with folder
     * membership.
     */
    void upsert(SQLiteDatabase db, LocalPhotos.Photo photo,
                        boolean available, boolean automatic, long generation) {
        // Other rows pointing at the same file are marked unavailable.
        db.execSQL("UPDATE photos SET available=0 WHERE uri=? AND source<>?",
                new Object[]{photo.uri.toString(), photo.source()});
        // generation is positive only when generation_modified was read. A row that recorded a
        // different nonzero generation (stored 50, now 73) is re-queued, and a finished row is
        // flagged as needing its original again.
        if (generation > 0) {
            db.execSQL("UPDATE photos SET state='pending',sha=NULL,upload=NULL,offset=0," +
                            "retry_at=0,needs_original=CASE WHEN state='done' THEN 1 ELSE needs_original END " +
                            "WHERE source=? AND media_generation>0 AND media_generation<>? " +
                            "AND size<=68719476736",
                    new Object[]{photo.source(), generation});
        }

        ContentValues row = new ContentValues();
        row.put("source", photo.source());
        row.put("uri", photo.uri.toString());
        row.put("name", photo.name);
        row.put("mime", photo.mime);
        row.put("size", photo.size);
        row.put("captured", photo.taken);
        row.put("media_day", photo.day());
        row.put("added", photo.added);
        row.put("folder", photo.folder);
        row.put("folder_key", photo.folderKey);
        row.put("available", available ? 1 : 0);
        row.put("media_generation", generation);
        row.put("modified", photo.modified);
        if (automatic) row.put("automatic", 1);
        // Files above the 64 GB limit keep their row but are set to skipped with an error.
        if (photo.size > LocalPhotos.MAX_BYTES) {
            row.put("state", "skipped");
            row.put("error", "File is larger than 64 GB.");
        }
        // The existing row is updated first; a new row is inserted only when none matched and the
        // photo is available, so unavailable media never creates rows.
        if (db.update("photos", row, "source=?", new String[]{photo.source()}) == 0
                && available) db.insertOrThrow("photos", null, row);
    }
}

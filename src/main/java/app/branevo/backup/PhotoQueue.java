/*
 * Keeps the local backup queue in an SQLite database: one row per gallery item with its upload
 * state, plus per-folder enablement and date policies, media-scan bookkeeping, and a
 * per-destination history of items the server already holds. Scanning code fills the photos rows.
 * The upload loop takes one item at a time through next or nextForRun and records the outcome with
 * progress, done or failed. History rows come both from finished uploads and from imported server
 * listings. Many queries share one selection, built by included: an available photo in an enabled
 * folder whose policy admits its media_day.
 */
package app.branevo.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhotoQueue extends SQLiteOpenHelper {
    /**
     * Shared FROM clause: the inner joins keep only photos whose folder is enabled and has a
     * folder_policy row, under the aliases p, e and f that included expects.
     */
    static final String SELECTED = " FROM photos p JOIN enabled_folders e ON e.folder_key=p.folder_key JOIN folder_policy f ON f.folder_key=p.folder_key";
    /**
     * Read for the paired state and current destination during upgrades, history import, status
     * counts and stats.
     */
    final Settings settings;

    PhotoQueue(Context context) {
        // Schema version 9; onUpgrade compares the stored version against this to decide which
        // migration steps run.
        super(context, "photo-queue.sqlite3", null, 9);
        settings = new Settings(context);
        // Write-ahead logging lets reads proceed while a write transaction is open.
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * backup_history holds one receipt per destination and source, keyed on that pair;
     * history_cursor stores, per destination, the highest asset id imported so far. IF NOT EXISTS
     * lets onUpgrade call this on every version.
     */
    void createHistory(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS backup_history "
            + "(destination TEXT NOT NULL, source TEXT NOT NULL, sha TEXT NOT NULL, size INTEGER NOT NULL, "
            + "asset_id INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(destination,source))");
        database.execSQL("CREATE TABLE IF NOT EXISTS history_cursor "
            + "(destination TEXT PRIMARY KEY, asset_id INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The base table lacks media_day, automatic, media_generation and modified; the helper
        // calls and the ALTER below add them, the same columns the upgrade steps add.
        database.execSQL("CREATE TABLE photos (source TEXT PRIMARY KEY, uri TEXT NOT NULL, name TEXT NOT NULL, mime TEXT NOT NULL, size INTEGER NOT NULL, captured INTEGER, added INTEGER NOT NULL, folder TEXT, sha TEXT, upload TEXT, offset INTEGER DEFAULT 0, state TEXT DEFAULT 'pending', error TEXT DEFAULT '', retry_at INTEGER DEFAULT 0, needs_original INTEGER NOT NULL DEFAULT 0, folder_key TEXT NOT NULL DEFAULT '', available INTEGER NOT NULL DEFAULT 0)");
        database.execSQL("CREATE INDEX photo_state ON photos(state,retry_at,added)");
        createHistory(database);
        createFolders(database);
        createScanState(database);
        createPolicies(database);
        database.execSQL("ALTER TABLE photos ADD COLUMN modified INTEGER NOT NULL DEFAULT 0");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Runs first so backup_history and history_cursor exist before the migration and the copy
        // below touch them, whatever the old version.
        createHistory(database);
        // Merges rows stored under non-canonical destination spellings before the copy below
        // writes under the current destination.
        if (oldVersion < 9) migrateServerHistory(database);
        if (settings.paired()) {
            // Seeds a receipt for every finished photo with a known hash under the current
            // destination; asset_id takes its default 0, and OR IGNORE keeps any receipt already
            // present for that pair.
            database.execSQL("INSERT OR IGNORE INTO backup_history(destination,source,sha,size) SELECT ?,source,sha,size FROM photos WHERE state='done' AND sha IS NOT NULL", new Object[]{settings.destination()});
        }
        // Version 2 added needs_original: a row that had finished, hashed or begun uploading is
        // flagged, then every row within the size limit restarts as pending with its hash, upload
        // and offset cleared. Rows above 68719476736 bytes keep their state.
        if (oldVersion < 2) {
            database.execSQL("ALTER TABLE photos ADD COLUMN needs_original INTEGER NOT NULL DEFAULT 0");
            database.execSQL("UPDATE photos SET needs_original=CASE WHEN state='done' OR sha IS NOT NULL OR upload IS NOT NULL THEN 1 ELSE 0 END,"
                + " state='pending',sha=NULL,upload=NULL,offset=0,retry_at=0,error='' WHERE size<=68719476736");
        }
        if (oldVersion < 4) {
            // Existing rows start with an empty folder_key and available=0, so they fall outside
            // every folder-based query until these columns are set.
            database.execSQL("ALTER TABLE photos ADD COLUMN folder_key TEXT NOT NULL DEFAULT ''");
            database.execSQL("ALTER TABLE photos ADD COLUMN available INTEGER NOT NULL DEFAULT 0");
            createFolders(database);
        }
        if (oldVersion < 5) createScanState(database);
        if (oldVersion < 6) {
            // Marking every volume dirty makes scanPending report true.
            database.execSQL("UPDATE media_scan SET dirty=1");
            // Items skipped only for the old size message go back into the queue when they are
            // within the size limit.
            database.execSQL("UPDATE photos SET state='pending',retry_at=0,error='' WHERE state='skipped' AND error='Photo is larger than 512 MB.' AND size<=68719476736");
        }
        if (oldVersion < 7) {
            createPolicies(database);
            // Each enabled folder gets a policy that is already started. Its start day comes from
            // the stored since setting, in seconds and scaled to milliseconds for
            // FolderPolicy.day, and all_time is set when fullRequest is non-zero.
            database.execSQL("INSERT INTO folder_policy(folder_key,since_day,all_time,started) SELECT folder_key,?,?,1 FROM enabled_folders",
                new Object[]{FolderPolicy.day(settings.since() * 1000L), settings.fullRequest() == 0 ? 0 : 1});
            // Fills media_day as days since 1970-01-01 in local time. captured is in milliseconds
            // and is used when positive; otherwise added is used, which is in seconds. julianday
            // of a date minus 2440587.5 gives that day count, so a local date of 1970-01-03 yields
            // 2.
            database.execSQL("UPDATE photos SET media_day=CAST(julianday(date(CASE WHEN captured>0 THEN captured/1000 ELSE added END,'unixepoch','localtime'))-2440587.5 AS INTEGER)");
            database.execSQL("UPDATE media_scan SET dirty=1");
        }
        if (oldVersion < 8) {
            database.execSQL("ALTER TABLE photos ADD COLUMN modified INTEGER NOT NULL DEFAULT 0");
            // Each row is recomputed in Java: modified comes from MediaDates.legacyModifiedSeconds
            // using source and size, and media_day is derived from the effective date of captured,
            // modified and added. One compiled statement is rebound for each row.
            try (Cursor cursor = database.rawQuery("SELECT source,size,captured,added FROM photos", null);
                 SQLiteStatement statement = database.compileStatement(
                     "UPDATE photos SET modified=?,media_day=? WHERE source=?")) {
                while (cursor.moveToNext()) {
                    long modified = MediaDates.legacyModifiedSeconds(cursor.getString(0), cursor.getLong(1));
                    statement.bindLong(1, modified);
                    statement.bindLong(2, FolderPolicy.day(MediaDates.effective(
                        cursor.getLong(2), modified, cursor.getLong(3))));
                    statement.bindString(3, cursor.getString(0));
                    statement.executeUpdateDelete();
                }
            }
            // The stored dates changed, so every volume is flagged for a rescan.
            database.execSQL("UPDATE media_scan SET dirty=1");
        }
    }

    /** Moves history stored under a non-canonical destination spelling to the canonical destination. */
    void migrateServerHistory(SQLiteDatabase database) {
        // Destinations are collected first so the loop can rewrite both tables without an open
        // cursor over them.
        List<String> destinations = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT destination FROM backup_history UNION "
            + "SELECT destination FROM history_cursor", null)) {
            while (cursor.moveToNext()) destinations.add(cursor.getString(0));
        }
        for (String raw : destinations) {
            String canonical = ServerAddress.destination(raw);
            // Spellings that are already canonical are left alone.
            if (raw.equals(canonical)) continue;
            // Copies a raw row to the canonical destination only when the canonical side has no
            // row for that source or has a smaller asset_id; the LEFT JOIN finds the canonical
            // row. Example: raw asset 7 replaces canonical asset 5, but is skipped against
            // canonical asset 9.
            database.execSQL("INSERT OR REPLACE INTO backup_history(destination,source,sha,size,asset_id) "
                + "SELECT ?,h.source,h.sha,h.size,h.asset_id FROM backup_history h "
                + "LEFT JOIN backup_history newer ON newer.destination=? AND newer.source=h.source "
                + "WHERE h.destination=? AND (newer.source IS NULL OR h.asset_id>newer.asset_id)",
                new Object[]{canonical, canonical, raw});
            // Keeps the larger cursor of the two spellings by sorting both rows by asset_id
            // descending, taking one, and writing it under the canonical name.
            database.execSQL("INSERT OR REPLACE INTO history_cursor(destination,asset_id) "
                + "SELECT ?,asset_id FROM history_cursor WHERE destination IN (?,?) "
                + "ORDER BY asset_id DESC LIMIT 1", new Object[]{canonical, canonical, raw});
            // Raw rows are dropped only after both copies have run, so no receipt or cursor is
            // lost.
            database.delete("backup_history", "destination=?", new String[]{raw});
            database.delete("history_cursor", "destination=?", new String[]{raw});
        }
    }

    /**
     * folder_policy holds one start day and all-time flag per folder; folder_ranges holds extra
     * inclusive day ranges, with a CHECK that first_day does not exceed last_day. This also adds
     * media_day to photos, which every included condition compares against.
     */
    void createPolicies(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE folder_policy(folder_key TEXT PRIMARY KEY,since_day INTEGER NOT NULL,"
            + "all_time INTEGER NOT NULL DEFAULT 0,started INTEGER NOT NULL DEFAULT 0)");
        database.execSQL("CREATE TABLE folder_ranges(id INTEGER PRIMARY KEY AUTOINCREMENT,folder_key TEXT NOT NULL,"
            + "first_day INTEGER NOT NULL,last_day INTEGER NOT NULL,CHECK(first_day<=last_day))");
        database.execSQL("CREATE INDEX folder_range_dates ON folder_ranges(folder_key,first_day,last_day)");
        database.execSQL("ALTER TABLE photos ADD COLUMN media_day INTEGER NOT NULL DEFAULT 0");
        database.execSQL("CREATE INDEX photo_folder_day ON photos(folder_key,available,media_day,state)");
    }

    /**
     * With no policy row, the start defaults to today and the all-time flag to false; ranges come
     * back sorted by first_day.
     */
    FolderPolicy policy(String key) {
        long since = FolderPolicy.today();
        boolean all = false;
        try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT since_day,all_time FROM folder_policy WHERE folder_key=?", new String[]{key})) {
            if (cursor.moveToFirst()) {
                since = cursor.getLong(0);
                all = cursor.getInt(1) != 0;
            }
        }
        List<FolderPolicy.Range> ranges = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,first_day,last_day FROM folder_ranges "
            + "WHERE folder_key=? ORDER BY first_day", new String[]{key})) {
            while (cursor.moveToNext()) ranges.add(new FolderPolicy.Range(
                cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)));
        }
        return new FolderPolicy(key, since, all, ranges);
    }

    /**
     * New policies start today, with all_time and started at their defaults of 0. An existing row
     * is left untouched, so callers can run this before any UPDATE.
     */
    void ensurePolicy(SQLiteDatabase database, String folderKey) {
        database.execSQL("INSERT OR IGNORE INTO folder_policy(folder_key,since_day) VALUES(?,?)",
            new Object[]{folderKey, FolderPolicy.today()});
    }

    /**
     * The policy is created if needed in the same transaction, so the UPDATE always has a row to
     * change.
     */
    void setAllTime(String key, boolean enabled) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            ensurePolicy(database, key);
            database.execSQL("UPDATE folder_policy SET all_time=? WHERE folder_key=?",
                new Object[]{enabled ? 1 : 0, key});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** Add or replace one inclusive calendar range, combining ranges that touch or overlap. */
    void saveRange(String key, long id, long first, long last) {
        // Days are compared as FolderPolicy.parse values; a reversed range, or one outside
        // 1900-01-01 to 9999-12-31, is rejected before any write.
        if (first > last || first < FolderPolicy.parse("1900-01-01")
            || last > FolderPolicy.parse("9999-12-31")) {
            throw new IllegalArgumentException("Enter a valid date range");
        }
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            ensurePolicy(database, key);
            // Editing a range removes the old copy first so it is not merged with its own former
            // bounds; id 0 means a new range.
            if (id != 0) database.delete("folder_ranges", "folder_key=? AND id=?",
                new String[]{key, Long.toString(id)});
            List<Long> merged = new ArrayList<>();
            try (Cursor cursor = database.rawQuery("SELECT id,first_day,last_day FROM folder_ranges "
                + "WHERE folder_key=? ORDER BY first_day", new String[]{key})) {
                while (cursor.moveToNext()) {
                    long oldFirst = cursor.getLong(1);
                    long oldLast = cursor.getLong(2);
                    // Two inclusive ranges touch or overlap when each starts no later than one day
                    // after the other ends. Rows come in first_day order and first and last widen
                    // as they merge, so a whole chain is absorbed: saving 13..15 against 10..12
                    // and 16..20 gives 10..20.
                    if (oldFirst <= last + 1 && oldLast >= first - 1) {
                        merged.add(cursor.getLong(0));
                        first = Math.min(first, oldFirst);
                        last = Math.max(last, oldLast);
                    }
                }
            }
            // The merged rows are deleted and replaced by one row with the widened bounds, all
            // inside the transaction.
            for (long rangeId : merged) database.delete("folder_ranges", "id=?",
                new String[]{Long.toString(rangeId)});
            database.execSQL("INSERT INTO folder_ranges(folder_key,first_day,last_day) VALUES(?,?,?)",
                new Object[]{key, first, last});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    void removeRange(String key, long id) {
        // Matches both folder and id, so an id from another folder deletes nothing.
        getWritableDatabase().delete("folder_ranges", "folder_key=? AND id=?",
            new String[]{key, Long.toString(id)});
    }

    /** SQL condition: the photo is on or after the start day, the folder covers all time, or the photo lies in an explicit range. */
    static String included(String photo, String policy) {
        // Builds a fragment over the given aliases: the photo alias needs media_day and
        // folder_key, and the policy alias needs since_day and all_time. With a LEFT JOIN and no
        // policy row, the first two tests are NULL, so the whole expression is NULL unless a range
        // matches.
        return "(" + photo + ".media_day>=" + policy + ".since_day OR " + policy + ".all_time=1 OR EXISTS("
            + "SELECT 1 FROM folder_ranges r WHERE r.folder_key=" + photo + ".folder_key AND "
            + photo + ".media_day BETWEEN r.first_day AND r.last_day))";
    }

    /**
     * True only when the row exists, is available, sits in an enabled folder with a policy, and
     * passes included.
     */
    boolean includes(Photo photo) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM photos p "
            + "JOIN enabled_folders e ON e.folder_key=p.folder_key "
            + "JOIN folder_policy f ON f.folder_key=p.folder_key WHERE p.source=? AND p.available=1 AND "
            + included("p", "f"), new String[]{photo.source})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Returns total, done, pending, skipped and the earliest non-zero retry_at among pending rows,
     * in that order. COALESCE turns the NULL sums of an empty folder into 0.
     */
    long[] folderStats(String key) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*),"
            + "COALESCE(SUM(p.state='done'),0),COALESCE(SUM(p.state='pending'),0),"
            + "COALESCE(SUM(p.state='skipped'),0),COALESCE(MIN(CASE WHEN p.state='pending' AND p.retry_at>0 "
            + "THEN p.retry_at END),0) FROM photos p "
            + "JOIN enabled_folders e ON e.folder_key=p.folder_key "
            + "JOIN folder_policy f ON f.folder_key=p.folder_key "
            + "WHERE p.folder_key=? AND p.available=1 AND " + included("p", "f"), new String[]{key})) {
            // An aggregate query without GROUP BY returns exactly one row, so the result of
            // moveToFirst is not checked.
            cursor.moveToFirst();
            return new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getLong(3), cursor.getLong(4)};
        }
    }

    FolderBackupStatus folderStatus(LocalPhotos.Folder source, FolderPolicy policy) {
        // Unlike the queue queries this uses LEFT JOINs, so photos in disabled folders or without
        // a policy still count, and selected is 0 for them. saved means a receipt
        // exists for the current destination with the same size and, when the local hash is known,
        // the same hash.
        String sql = "SELECT COALESCE(SUM(saved),0),COALESCE(SUM(selected AND saved AND state='done'),0),"
            + "COALESCE(SUM(saved AND state!='done'),0),COALESCE(SUM(selected AND saved AND state='pending'),0),"
            + "COALESCE(SUM(selected AND state='pending'),0),COALESCE(SUM(selected AND state='skipped'),0),"
            + "COALESCE(MIN(CASE WHEN selected AND state='pending' AND retry_at>0 THEN retry_at END),0) FROM "
            + "(SELECT p.state,p.retry_at,COALESCE(e.folder_key IS NOT NULL AND " + included("p", "f") + ",0) selected,"
            + "(h.source IS NOT NULL AND h.size=p.size AND (p.sha IS NULL OR p.sha=h.sha)) saved "
            + "FROM photos p LEFT JOIN enabled_folders e ON e.folder_key=p.folder_key "
            + "LEFT JOIN folder_policy f ON f.folder_key=p.folder_key "
            + "LEFT JOIN backup_history h ON h.destination=? AND h.source=p.source "
            + "WHERE p.folder_key=? AND p.available=1)";
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{settings.destination(), source.key})) {
            cursor.moveToFirst();
            // Columns in order: saved, selected saved done, saved but not done, selected saved
            // pending, selected pending, selected skipped, earliest retry.
            return new FolderBackupStatus(source, policy, cursor.getLong(0), cursor.getLong(1),
                cursor.getLong(2), cursor.getLong(3), cursor.getLong(4), cursor.getLong(5), cursor.getLong(6));
        }
    }

    /**
     * True when any volume row has dirty=1; a database with no media_scan rows reports false.
     */
    boolean scanPending() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT 1 FROM media_scan WHERE dirty=1 LIMIT 1", null)) {
            return cursor.moveToFirst();
        }
    }

    void createScanState(SQLiteDatabase database) {
        // Called from onCreate and from the version-5 upgrade step, adding the scan columns to
        // photos alongside the media_scan table.
        database.execSQL("ALTER TABLE photos ADD COLUMN automatic INTEGER NOT NULL DEFAULT 0");
        database.execSQL("ALTER TABLE photos ADD COLUMN media_generation INTEGER NOT NULL DEFAULT 0");
        database.execSQL("CREATE INDEX IF NOT EXISTS photo_uri ON photos(uri)");
        // One row per volume with its scan bookkeeping; scanPending reports any row with dirty=1.
        database.execSQL("CREATE TABLE media_scan(volume TEXT PRIMARY KEY, version TEXT NOT NULL, "
            + "generation INTEGER NOT NULL, last_scan INTEGER NOT NULL, last_full INTEGER NOT NULL, "
            + "scope TEXT NOT NULL, dirty INTEGER NOT NULL DEFAULT 0)");
    }

    /**
     * Flags every volume for a rescan, not just one.
     */
    void invalidateScans() {
        getWritableDatabase().execSQL("UPDATE media_scan SET dirty=1");
    }

    void createFolders(SQLiteDatabase database) {
        // A folder is enabled exactly when its key has a row here.
        database.execSQL("CREATE TABLE IF NOT EXISTS enabled_folders (folder_key TEXT PRIMARY KEY)");
        database.execSQL("CREATE INDEX IF NOT EXISTS photo_folder_state ON photos(folder_key,available,state)");
    }

    Set<String> enabledFolders() {
        Set<String> keys = new HashSet<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT folder_key FROM enabled_folders", null)) {
            while (cursor.moveToNext()) keys.add(cursor.getString(0));
        }
        return keys;
    }

    boolean folderEnabled(String key) {
        // Null or empty keys count as disabled without running a query.
        if (key == null || key.isEmpty()) return false;
        try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT 1 FROM enabled_folders WHERE folder_key=?", new String[]{key})) {
            return cursor.moveToFirst();
        }
    }

    void setFolderEnabled(String key, boolean enabled) {
        // Unlike folderEnabled, a missing key is an error here.
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("Folder is missing");
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            if (enabled) {
                // On the first enable, started is still 0, so the start day becomes today and
                // started is set; later re-enables keep the original start day. The insert below
                // ignores a row that already exists.
                ensurePolicy(database, key);
                database.execSQL("UPDATE folder_policy SET since_day=?,started=1 "
                    + "WHERE folder_key=? AND started=0", new Object[]{FolderPolicy.today(), key});
                ContentValues enabledFolders = new ContentValues();
                enabledFolders.put("folder_key", key);
                database.insertWithOnConflict("enabled_folders", null, enabledFolders,
                    SQLiteDatabase.CONFLICT_IGNORE);
            } else {
                database.delete("enabled_folders", "folder_key=?", new String[]{key});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Every enable or disable, including a repeated one, flags all volumes dirty after the
        // commit.
        invalidateScans();
    }

    static boolean hasEnabledFolders(Context context) {
        // Opens a separate helper on the same database and closes it when done.
        try (PhotoQueue queue = new PhotoQueue(context)) {
            return !queue.enabledFolders().isEmpty();
        }
    }

    static boolean fullAccess(Context context) {
        // Below SDK 33 both checks test READ_EXTERNAL_STORAGE, so full access equals that single
        // grant.
        return imageAccess(context) && videoAccess(context);
    }

    static boolean anyAccess(Context context) {
        // From SDK 34, a grant of READ_MEDIA_VISUAL_USER_SELECTED alone counts as some access.
        return imageAccess(context) || videoAccess(context)
            || (Build.VERSION.SDK_INT >= 34 && context.checkSelfPermission(
                "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == PackageManager.PERMISSION_GRANTED);
    }

    static boolean imageAccess(Context context) {
        return context.checkSelfPermission(Build.VERSION.SDK_INT >= 33
            ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.READ_EXTERNAL_STORAGE")
            == PackageManager.PERMISSION_GRANTED;
    }

    static boolean videoAccess(Context context) {
        return context.checkSelfPermission(Build.VERSION.SDK_INT >= 33
            ? "android.permission.READ_MEDIA_VIDEO" : "android.permission.READ_EXTERNAL_STORAGE")
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Text form of the three grants, for example images=true,videos=false,selected=false.
     */
    static String accessScope(Context context) {
        return "images=" + imageAccess(context) + ",videos=" + videoAccess(context)
            + ",selected=" + (Build.VERSION.SDK_INT >= 34 && context.checkSelfPermission(
                "android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == PackageManager.PERMISSION_GRANTED);
    }

    static String accessLabel(Context c) {
        // Checks run from broadest to narrowest, so fullAccess must come before the single-type
        // checks.
        if (fullAccess(c)) return "All photos and videos";
        if (imageAccess(c)) return "Photos only · allow videos";
        if (videoAccess(c)) return "Videos only · allow photos";
        if (anyAccess(c)) return "Selected photos and videos";
        return "Access needed";
    }

    void scan(Context context, Settings settings) throws OriginalFiles.AccessRequired {
        // With no read grant at all, SecurityException is thrown before
        // OriginalFiles.requireAccess is consulted; the declared AccessRequired can only come from
        // the later calls.
        if (!anyAccess(context)) throw new SecurityException("Allow photo and video access to start backup.");
        OriginalFiles.requireAccess(context);
        new MediaScanner(context, this, settings, new TransferControl()).scan(false);
    }

    /** Marks the photo as no longer available in the gallery without removing its row. */
    void unavailable(Photo photo) {
        ContentValues row = new ContentValues();
        row.put("available", 0);
        // Only the available flag changes; state, progress and history stay as they were.
        update(photo.source, row);
    }

    Photo nextForRun(boolean morePriority) {
        // First looks for photos on or after their folder's start day; only when none qualify does
        // it fall back to photos admitted by all_time or a range.
        Photo item = next(1);
        return item == null ? next(0) : item;
    }

    long remainingBytes() {
        // Sums the bytes still to send for each selected pending photo, clamped at 0 so an offset
        // past the size adds nothing. Example: a 10 MB photo at offset 4 MB adds 6 MB.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(MAX(0,p.size-p.offset)),0) "
            + "FROM photos p JOIN enabled_folders e ON e.folder_key=p.folder_key "
            + "JOIN folder_policy f ON f.folder_key=p.folder_key WHERE p.available=1 AND p.state='pending' AND "
            + included("p", "f"), null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    Photo next(long priorityStart) {
        // priorityStart acts only as a flag: a non-zero value adds a start-day test to both the
        // outer and inner filters.
        String filter = included("p", "f") + (priorityStart == 0 ? "" : " AND p.media_day>=f.since_day");
        String priorityFilter = included("q", "g") + (priorityStart == 0 ? "" : " AND q.media_day>=g.since_day");
        // A photo that already holds an upload id is eligible regardless of other rows. One
        // without an upload id is eligible only when no selected pending photo has one, so an
        // interrupted upload finishes before new ones start. Candidates with an upload come first,
        // then the newest media_day, then the newest added.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT p.* FROM photos p "
            + "JOIN enabled_folders e ON e.folder_key=p.folder_key "
            + "JOIN folder_policy f ON f.folder_key=p.folder_key WHERE p.available=1 AND p.state='pending' AND "
            + filter + " AND p.retry_at<=? AND (p.upload IS NOT NULL OR NOT EXISTS("
            + "SELECT 1 FROM photos q JOIN enabled_folders x ON x.folder_key=q.folder_key "
            + "JOIN folder_policy g ON g.folder_key=q.folder_key "
            + "WHERE q.available=1 AND q.state='pending' AND q.upload IS NOT NULL AND "
            + priorityFilter + ")) "
            + "ORDER BY (p.upload IS NOT NULL) DESC,p.media_day DESC,p.added DESC LIMIT 1",
            new String[]{Long.toString(System.currentTimeMillis())})) {
            // Returns null when nothing is ready, including when every candidate is still waiting
            // for its retry_at.
            return cursor.moveToFirst() ? new Photo(cursor) : null;
        }
    }

    void update(String source, ContentValues values) {
        // Rows are matched on source, the primary key, so at most one row changes; an unknown
        // source changes nothing.
        getWritableDatabase().update("photos", values, "source=?", new String[]{source});
    }

    /**
     * Stores the resume point (hash, server upload id and bytes sent) and clears any earlier
     * error; state stays as it was.
     */
    void progress(Photo photo, String sha, String upload, long offset) {
        ContentValues values = new ContentValues();
        values.put("sha", sha);
        values.put("upload", upload);
        values.put("offset", offset);
        values.put("error", "");
        update(photo.source, values);
    }

    /**
     * Marks the row finished without touching history. offset is set to the full size so
     * remainingBytes adds nothing for it, and needs_original is cleared.
     */
    void done(Photo photo) {
        ContentValues values = new ContentValues();
        values.put("state", "done");
        values.put("offset", photo.size);
        values.put("error", "");
        values.put("needs_original", 0);
        update(photo.source, values);
    }

    /**
     * The receipt and the done state commit together, so either both are written or neither; done
     * reaches the same database object and so joins this transaction.
     */
    void done(Photo photo, String sha, long assetId, String destination) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            storeReceipt(database, destination, photo.source, sha, photo.size, assetId);
            done(photo);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    void storeReceipt(SQLiteDatabase database, String destination,
                      String source, String sha, long size, long assetId) {
        try (Cursor cursor = database.rawQuery("SELECT asset_id FROM backup_history "
            + "WHERE destination=? AND source=?", new String[]{destination, source})) {
            // A stored receipt with a larger asset_id wins and the new one is dropped; an equal or
            // smaller one is replaced. Example: a stored 12 against an incoming 10 keeps 12.
            if (cursor.moveToFirst() && cursor.getLong(0) > assetId) return;
        }
        ContentValues values = new ContentValues();
        values.put("destination", destination);
        values.put("source", source);
        values.put("sha", sha);
        values.put("size", size);
        values.put("asset_id", assetId);
        database.insertWithOnConflict("backup_history", null, values,
            SQLiteDatabase.CONFLICT_REPLACE);
    }

    long historyCursor(String destination) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT asset_id FROM history_cursor WHERE destination=?", new String[]{destination})) {
            // Returns 0 when nothing has been imported for the destination.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    void importHistory(String destination, JSONArray items, long cursorId) throws Exception {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // getString and getLong throw JSONException on a missing field, which ends the
                // transaction without a commit, so no partial batch is saved.
                storeReceipt(database, destination, item.getString("source_id"),
                    item.getString("sha256"), item.getLong("size"), item.getLong("id"));
                if (destination.equals(settings.destination())) {
                    // For the current destination, any unfinished local copy of an item the server
                    // already holds is flagged needs_original.
                    database.execSQL("UPDATE photos SET needs_original=1 "
                        + "WHERE source=? AND state!='done'", new Object[]{item.getString("source_id")});
                }
            }
            ContentValues values = new ContentValues();
            values.put("destination", destination);
            // The cursor never moves backwards: a cursorId smaller than the stored one keeps the
            // stored value.
            values.put("asset_id", Math.max(cursorId, historyCursor(destination)));
            database.insertWithOnConflict("history_cursor", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    void failed(Photo photo, String error, boolean skipped) {
        // Uses a default retry delay of 60 seconds.
        failed(photo, error, skipped, 60);
    }

    void failed(Photo photo, String error, boolean skipped, long retryAfterSeconds) {
        ContentValues values = new ContentValues();
        values.put("error", error);
        values.put("state", skipped ? "skipped" : "pending");
        // retry_at is in epoch milliseconds, so the default 60 seconds puts it one minute ahead.
        // Skipped rows also get a retry time, but next only takes pending rows.
        values.put("retry_at", System.currentTimeMillis() + 1000L * retryAfterSeconds);
        update(photo.source, values);
    }

    void retrySkipped() {
        // Puts every unfinished row back to pending, not only skipped ones, and clears its retry
        // time and error; rows above the size limit keep their state.
        getWritableDatabase().execSQL("UPDATE photos SET state='pending',retry_at=0,error='' "
            + "WHERE state!='done' AND size<=68719476736");
    }

    void newDestination() {
        // Restarts every row within the size limit, including finished ones, dropping upload ids
        // and offsets but keeping stored hashes.
        getWritableDatabase().execSQL("UPDATE photos SET state='pending'," +
            "upload=NULL,offset=0,retry_at=0,error='' WHERE size<=68719476736");
    }

    long[] stats(long priorityStart) {
        // Slots: 0 is receipts for the destination, 1 pending, 2 skipped, 3 total bytes in those
        // receipts, and 4 pending photos that already have a receipt.
        long[] values = new long[5];
        String destination = settings.destination();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*),"
            + "COALESCE(SUM(size),0) FROM backup_history WHERE destination=?",
            new String[]{destination})) {
            cursor.moveToFirst();
            values[0] = cursor.getLong(0);
            values[3] = cursor.getLong(1);
        }
        // Only photos in enabled folders with a policy that pass included are counted; a non-zero
        // priorityStart narrows this to photos on or after the start day.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT "
            + "SUM(CASE WHEN p.state='pending' THEN 1 ELSE 0 END), "
            + "SUM(CASE WHEN p.state='skipped' THEN 1 ELSE 0 END), "
            + "SUM(CASE WHEN p.state='pending' AND h.source IS NOT NULL THEN 1 ELSE 0 END)  "
            + "FROM photos p JOIN enabled_folders e ON e.folder_key=p.folder_key "
            + "JOIN folder_policy f ON f.folder_key=p.folder_key "
            + "LEFT JOIN backup_history h ON h.destination=? AND h.source=p.source "
            + "WHERE p.available=1 AND " + included("p", "f")
                + (priorityStart == 0 ? "" : " AND p.media_day>=f.since_day"),
            new String[]{destination})) {
            cursor.moveToFirst();
            values[1] = cursor.getLong(0);
            values[2] = cursor.getLong(1);
            values[4] = cursor.getLong(2);
        }
        return values;
    }

    static final class Photo {
        /**
         * Nullable text columns such as folder, sha and upload come back as null Strings.
         */
        final String source, uri, name, mime, folder, folderKey, sha, upload;
        final long size, captured, modified, added, offset;
        /**
         * Needs a cursor positioned on a row with every listed column, as the p.* in next
         * supplies; getColumnIndexOrThrow throws IllegalArgumentException for a missing column.
         */
        Photo(Cursor cursor) {
            source = text(cursor, "source");
            uri = text(cursor, "uri");
            name = text(cursor, "name");
            mime = text(cursor, "mime");
            folder = text(cursor, "folder");
            folderKey = text(cursor, "folder_key");
            sha = text(cursor, "sha");
            upload = text(cursor, "upload");
            size = number(cursor, "size");
            captured = number(cursor, "captured");
            modified = number(cursor, "modified");
            added = number(cursor, "added");
            offset = number(cursor, "offset");
        }
        static String text(Cursor cursor, String name) {
            return cursor.getString(cursor.getColumnIndexOrThrow(name));
        }
        static long number(Cursor cursor, String name) {
            return cursor.getLong(cursor.getColumnIndexOrThrow(name));
        }
    }
}

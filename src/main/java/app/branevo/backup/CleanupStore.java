/*
 * Stores phone-cleanup state in one SQLite database: a single preview lookup with its ordered
 * files, cleanup runs with their ordered items, and a cache of file hashes keyed by uri and
 * signature. A lookup moves through newLookup, lookupProgress or lookupState, completeLookup and
 * then lookupPreview. A run is written by create in the 'reviewed' state and becomes active only
 * through startRun. Files are then handed out in token batches by permission, marked usable by
 * grant, read back by granted, and closed one at a time with removing and result. Guarded updates
 * such as runState and lookupState make sure late calls cannot overwrite a stopped or finished
 * record.
 */
package app.branevo.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class CleanupStore extends SQLiteOpenHelper {
    /**
     * A snapshot of one runs row plus item counts. Only run() fills it, and message holds the
     * row's error column.
     */
    static final class Run {
        String id;
        String destination;
        final List<String> replicas = new ArrayList<>();
        String session;
        String review;
        String state;
        String message;
        int total;
        /**
         * Counts items in 'pending' or 'removing', so items whose deletion is under way still
         * count as remaining.
         */
        int pending;
        /**
         * Counts pending items whose granted flag is still 0.
         */
        int ungranted;
        /**
         * Counts items left in 'removing', whose outcome result() has not yet recorded.
         */
        int uncertain;
        int removed;
        int skipped;
        /**
         * Comes from batch_limit, which startRun clamps to 1..2000. It caps how many files one
         * permission batch holds.
         */
        int limit;

        boolean active() {
            // Uses the same four states as the ACTIVE SQL fragment, so the two lists must stay in
            // step.
            return Arrays.asList("starting", "waiting_permission", "deleting", "stopping").contains(state);
        }

        String summary() {
            // Example: removed 1200, skipped 3 and pending 50 gives "1,200 deleted from phone · 3
            // skipped · 50 remaining" in a locale that groups with commas.
            return String.format(Locale.getDefault(),
                    "%,d deleted from phone · %,d skipped · %,d remaining",
                    removed, skipped, pending);
        }
    }

    /**
     * One batch of pending, ungranted files that share a token. permission() returns it and
     * grant() later takes the token back.
     */
    static final class Permission {
        String token;
        final List<CleanupMedia.Item> files = new ArrayList<>();
    }

    /**
     * The stored preview request. stats stays null until completeLookup writes it as JSON.
     */
    static final class Lookup {
        String id;
        String destination;
        String folderKey;
        String folderLabel;
        final List<String> replicas = new ArrayList<>();
        String state;
        String message;
        String stats;

        /**
         * 'queued' and 'running' are the only states lookupState may change, and completeLookup
         * also requires one of them.
         */
        boolean running() { return state.equals("queued") || state.equals("running"); }
    }

    /**
     * A WHERE fragment for active runs that mirrors Run.active().
     */
    static final String ACTIVE = "state IN ('starting','waiting_permission','deleting','stopping')";

    CleanupStore(Context context) {
        // Version 3 drives onUpgrade. Write-ahead logging lets reads go on while a write
        // transaction is open.
        super(context, "phone-cleanup.sqlite3", null, 3);
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database gets the first tables here and then runs the same helpers as an
        // upgrade, so new and upgraded databases end up with the same schema.
        db.execSQL("CREATE TABLE runs(id TEXT PRIMARY KEY,destination TEXT NOT NULL,replicas TEXT NOT NULL,"
                + "created INTEGER NOT NULL,state TEXT NOT NULL,removed INTEGER NOT NULL DEFAULT 0,"
                + "skipped INTEGER NOT NULL DEFAULT 0,error TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE items(run TEXT NOT NULL,position INTEGER NOT NULL,uri TEXT NOT NULL,"
                + "item TEXT NOT NULL,state TEXT NOT NULL DEFAULT 'pending',PRIMARY KEY(run,uri))");
        createLookupTables(db);
        createDeletionColumns(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs for every older version, so an upgrade from version 1 applies both, in
        // order.
        if (oldVersion < 2) createLookupTables(db);
        if (oldVersion < 3) createDeletionColumns(db);
    }

    private void createDeletionColumns(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(runs)", null)) {
            while (cursor.moveToNext()) names.add(cursor.getString(1));
        }
        if (!names.contains("session"))
            db.execSQL("ALTER TABLE runs ADD COLUMN session TEXT NOT NULL DEFAULT ''");
        if (!names.contains("review"))
            db.execSQL("ALTER TABLE runs ADD COLUMN review TEXT NOT NULL DEFAULT ''");
        if (!names.contains("batch_limit"))
            db.execSQL("ALTER TABLE runs ADD COLUMN batch_limit INTEGER NOT NULL DEFAULT 2000");

        names.clear();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(items)", null)) {
            while (cursor.moveToNext()) names.add(cursor.getString(1));
        }
        if (!names.contains("granted"))
            db.execSQL("ALTER TABLE items ADD COLUMN granted INTEGER NOT NULL DEFAULT 0");
        if (!names.contains("permission_token"))
            db.execSQL("ALTER TABLE items ADD COLUMN permission_token TEXT NOT NULL DEFAULT ''");
        // Serves the permission and granted queries, which filter on run, state and granted and
        // sort by position.
        db.execSQL("CREATE INDEX IF NOT EXISTS cleanup_access ON items(run,state,granted,position)");
    }

    private void createLookupTables(SQLiteDatabase db) {
        // Serves next(), which reads pending items in order. The runs index serves latest() and
        // activeRun(), newest first per destination.
        db.execSQL("CREATE INDEX IF NOT EXISTS cleanup_pending ON items(run,state,position)");
        db.execSQL("CREATE INDEX IF NOT EXISTS cleanup_history ON runs(destination,created DESC)");
        // A stored sha is valid only while the item's current signature equals the stored one.
        db.execSQL("CREATE TABLE IF NOT EXISTS hash_cache(uri TEXT PRIMARY KEY,"
                + "signature TEXT NOT NULL,sha TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS lookups(id TEXT PRIMARY KEY,destination TEXT NOT NULL,"
                + "folder_key TEXT,folder_label TEXT NOT NULL,replicas TEXT NOT NULL,created INTEGER NOT NULL,"
                + "state TEXT NOT NULL,message TEXT NOT NULL,stats TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS lookup_recent ON lookups(destination,created DESC)");
        // Keyed by position so lookupPreview can restore the preview order.
        db.execSQL("CREATE TABLE IF NOT EXISTS lookup_items(lookup TEXT NOT NULL,position INTEGER NOT NULL,"
                + "item TEXT NOT NULL,PRIMARY KEY(lookup,position))");
    }

    /**
     * Returns null without querying when generation is 0 or less. It also returns null when the
     * file's signature no longer matches the cached one, and the caller must then hash again.
     */
    String cachedHash(CleanupMedia.Item item) throws Exception {
        if (item.generation <= 0) return null;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT sha FROM hash_cache WHERE uri=? AND signature=?",
                new String[]{item.uri, item.signature()})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    void cacheHash(CleanupMedia.Item item) throws Exception {
        if (item.generation <= 0) return;
        ContentValues values = new ContentValues();
        values.put("uri", item.uri);
        values.put("signature", item.signature());
        values.put("sha", item.sha);
        // CONFLICT_REPLACE overwrites the earlier row for the same uri, so a re-hashed file
        // replaces its stale sha.
        getWritableDatabase().insertWithOnConflict("hash_cache", null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads the PhotoQueue database, not this one. It returns the sha of a photo in state 'done'
     * whose source, folder, generation, size, timestamps and mime all equal the item's; any
     * mismatch gives null.
     */
    static String backupHash(PhotoQueue queue, CleanupMedia.Item item) {
        if (item.generation <= 0) return null;
        // The JOIN has no condition on p, so it only checks that a media_scan row exists for the
        // item's volume and version; without one, no row comes back.
        try (Cursor cursor = queue.getReadableDatabase().rawQuery(
                "SELECT p.sha FROM photos p "
                        + "JOIN media_scan s ON s.volume=? AND s.version=? "
                        + "WHERE p.source=? AND p.folder_key=? AND p.state='done' AND p.needs_original=0 "
                        + "AND p.media_generation=? AND p.size=? AND p.modified=? "
                        + "AND p.added=? AND p.captured=? AND p.mime=? AND length(p.sha)=64",
                new String[]{item.volume, item.version, item.source(), item.folderKey,
                        Long.toString(item.generation), Long.toString(item.size),
                        Long.toString(item.modified), Long.toString(item.added),
                        Long.toString(item.taken), item.mime})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    String newLookup(String destination, String folderKey, String folderLabel,
                     List<String> replicas) {
        SQLiteDatabase db = getWritableDatabase();
        // The id is made before the transaction so it can be returned after commit.
        String id = UUID.randomUUID().toString();
        db.beginTransaction();
        try {
            // Only one lookup is kept; starting a new one drops any previous one.
            db.delete("lookup_items", null, null);
            db.delete("lookups", null, null);
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("destination", destination);
            values.put("folder_key", folderKey);
            values.put("folder_label", folderLabel);
            values.put("replicas", new JSONArray(replicas).toString());
            values.put("created", System.currentTimeMillis());
            values.put("state", "queued");
            values.put("message", "Starting lookup…");
            db.insertOrThrow("lookups", null, values);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return id;
    }

    /**
     * Returns null when no row has this id. replicas is decoded from the JSON array written by
     * newLookup.
     */
    Lookup lookup(String id) throws Exception {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id,destination,folder_key,folder_label,replicas,state,message,stats "
                        + "FROM lookups WHERE id=?", new String[]{id})) {
            if (!cursor.moveToFirst()) return null;
            Lookup lookup = new Lookup();
            lookup.id = cursor.getString(0);
            lookup.destination = cursor.getString(1);
            lookup.folderKey = cursor.getString(2);
            lookup.folderLabel = cursor.getString(3);
            JSONArray replicas = new JSONArray(cursor.getString(4));
            for (int i = 0; i < replicas.length(); i++) lookup.replicas.add(replicas.getString(i));
            lookup.state = cursor.getString(5);
            lookup.message = cursor.getString(6);
            lookup.stats = cursor.getString(7);
            return lookup;
        }
    }

    /**
     * newLookup keeps at most one row, so this returns that row's id when its destination matches
     * and null otherwise.
     */
    String latestLookup(String destination) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM lookups WHERE destination=? ORDER BY created DESC LIMIT 1",
                new String[]{destination})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    void lookupState(String id, String state, String message) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("message", message);
        // Only queued or running lookups change, so a late progress message cannot overwrite one
        // that is ready. Example: lookupState(id, "running", ...) on a ready lookup updates
        // nothing.
        getWritableDatabase().update("lookups", values,
                "id=? AND state IN ('queued','running')", new String[]{id});
    }

    void lookupProgress(String id, String message) {
        // A progress update also moves a queued lookup to running.
        lookupState(id, "running", message);
    }

    void completeLookup(String id, CleanupEngine.Preview preview) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Lookup lookup = lookup(id);
            // A discarded or already finished lookup is left alone; returning before
            // setTransactionSuccessful ends the transaction without changes.
            if (lookup == null || !lookup.running()) return;
            // Clears rows left by an earlier attempt so positions restart at 0.
            db.delete("lookup_items", "lookup=?", new String[]{id});
            int position = 0;
            for (CleanupMedia.Item item : preview.files) {
                ContentValues values = new ContentValues();
                values.put("lookup", id);
                values.put("position", position++);
                values.put("item", item.json().toString());
                db.insertOrThrow("lookup_items", null, values);
            }
            ContentValues update = new ContentValues();
            update.put("state", "ready");
            update.put("message", "Preview ready");
            // The zone id is kept so lookupPreview can rebuild the Preview in the same time zone;
            // the counters are restored with optInt.
            update.put("stats", new JSONObject()
                    .put("unreadable", preview.unreadable)
                    .put("examined", preview.examined)
                    .put("hashed", preview.hashed)
                    .put("reused", preview.reused)
                    .put("missing_primary", preview.missingPrimary)
                    .put("missing_replica", preview.missingReplica)
                    .put("zone", preview.zone.getId())
                    .toString());
            db.update("lookups", update, "id=?", new String[]{id});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Call only for a lookup whose stats are set, that is after completeLookup. Counters missing
     * from the JSON come back as 0.
     */
    CleanupEngine.Preview lookupPreview(Lookup lookup) throws Exception {
        JSONObject stats = new JSONObject(lookup.stats);
        CleanupEngine.Preview preview = new CleanupEngine.Preview(
                ZoneId.of(stats.getString("zone")));
        preview.unreadable = stats.optInt("unreadable");
        preview.examined = stats.optInt("examined");
        preview.hashed = stats.optInt("hashed");
        preview.reused = stats.optInt("reused");
        preview.missingPrimary = stats.optInt("missing_primary");
        preview.missingReplica = stats.optInt("missing_replica");
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT item FROM lookup_items WHERE lookup=? ORDER BY position",
                new String[]{lookup.id})) {
            // Files are re-added through preview.add in their stored position order.
            while (cursor.moveToNext())
                preview.add(new CleanupMedia.Item(new JSONObject(cursor.getString(0))));
        }
        return preview;
    }

    void discardLookup(String id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Both deletes commit together, so no items outlive their lookup row.
            db.delete("lookup_items", "lookup=?", new String[]{id});
            db.delete("lookups", "id=?", new String[]{id});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Writes the run as 'reviewed' with items numbered from 0 in list order. The (run, uri)
     * primary key makes a duplicate uri throw, which rolls back the whole run.
     */
    String create(String destination, List<String> replicas, List<CleanupMedia.Item> items)
            throws Exception {
        String id = UUID.randomUUID().toString();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues run = new ContentValues();
            run.put("id", id);
            run.put("destination", destination);
            run.put("replicas", new JSONArray(replicas).toString());
            run.put("created", System.currentTimeMillis());
            run.put("state", "reviewed");
            db.insertOrThrow("runs", null, run);
            int position = 0;
            for (CleanupMedia.Item item : items) {
                ContentValues values = new ContentValues();
                values.put("run", id);
                values.put("position", position++);
                values.put("uri", item.uri);
                values.put("item", item.json().toString());
                db.insertOrThrow("items", null, values);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return id;
    }

    /**
     * Returns up to limit pending items in position order, whether granted or not.
     */
    List<CleanupMedia.Item> next(String run, int limit) throws Exception {
        List<CleanupMedia.Item> items = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT item FROM items WHERE run=? AND state='pending' ORDER BY position LIMIT ?",
                new String[]{run, Integer.toString(limit)})) {
            while (cursor.moveToNext()) items.add(new CleanupMedia.Item(new JSONObject(cursor.getString(0))));
        }
        return items;
    }

    Run run(String id) throws Exception {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT destination,replicas,session,review,state,error,batch_limit,removed,"
                        + "skipped FROM runs WHERE id=?",
                new String[]{id})) {
            if (!cursor.moveToFirst()) return null;
            Run run = new Run();
            run.id = id;
            run.destination = cursor.getString(0);
            JSONArray replicas = new JSONArray(cursor.getString(1));
            for (int i = 0; i < replicas.length(); i++) run.replicas.add(replicas.getString(i));
            run.session = cursor.getString(2);
            run.review = cursor.getString(3);
            run.state = cursor.getString(4);
            run.message = cursor.getString(5);
            run.limit = cursor.getInt(6);
            run.removed = cursor.getInt(7);
            run.skipped = cursor.getInt(8);
            // Each SUM over a boolean expression counts the matching rows. Example: items pending
            // with granted 0, pending with granted 1, removing and removed give total 4, pending
            // 3, ungranted 1, uncertain 1.
            try (Cursor count = getReadableDatabase().rawQuery(
                    "SELECT COUNT(*),SUM(state IN ('pending','removing')),"
                            + "SUM(state='pending' AND granted=0),"
                            + "SUM(state='removing') FROM items WHERE run=?",
                    new String[]{id})) {
                count.moveToFirst();
                run.total = count.getInt(0);
                run.pending = count.getInt(1);
                run.ungranted = count.getInt(2);
                run.uncertain = count.getInt(3);
            }
            return run;
        }
    }

    /**
     * Only a 'reviewed' run changes, so a run starts once. The limit is clamped: 0 becomes 1 and
     * 5000 becomes 2000. The progress text goes into the error column.
     */
    void startRun(String id, String session, String review, int limit) {
        ContentValues values = new ContentValues();
        values.put("session", session);
        values.put("review", review);
        values.put("batch_limit", Math.max(1, Math.min(2000, limit)));
        values.put("state", "starting");
        values.put("error", "Preparing access to the confirmed files…");
        getWritableDatabase().update("runs", values, "id=? AND state='reviewed'", new String[]{id});
    }

    /**
     * Changes only active runs. Moving to starting, waiting_permission or deleting is also refused
     * once a run is stopping, so a worker's progress update cannot undo a stop. Example: a
     * stopping run ignores "deleting" but accepts "interrupted".
     */
    void runState(String id, String state, String message) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("error", message);
        String unlessStopping = " AND state<>'stopping'";
        if (!Arrays.asList("starting", "waiting_permission", "deleting").contains(state))
            unlessStopping = "";
        getWritableDatabase().update("runs", values,
                "id=? AND " + ACTIVE + unlessStopping, new String[]{id});
    }

    void interruptAbsentRun(String id) {
        // Goes through runState, so only an active run is marked interrupted and finished runs
        // keep their state.
        runState(id, "interrupted",
                "Cleanup was interrupted. It has not restarted. Review the remaining files to start a new cleanup.");
    }

    String activeRun(String destination) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM runs WHERE destination=? AND " + ACTIVE + " ORDER BY created DESC LIMIT 1",
                new String[]{destination})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Returns only granted items still pending, which are the ones the deletion step may act on.
     */
    List<CleanupMedia.Item> granted(String run, int limit) throws Exception {
        List<CleanupMedia.Item> items = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT item FROM items WHERE run=? AND state='pending' AND granted=1 "
                        + "ORDER BY position LIMIT ?",
                new String[]{run, Integer.toString(limit)})) {
            while (cursor.moveToNext())
                items.add(new CleanupMedia.Item(new JSONObject(cursor.getString(0))));
        }
        return items;
    }

    /**
     * Returns null when the run is missing, inactive, stopping or owned by another session.
     * Example with limit 2 and five untagged files: the first call tags positions 0 and 1 with
     * token T, a second call before grant returns T with the same two files, and after grant(T)
     * the next call tags positions 2 and 3.
     */
    Permission permission(String id, String session) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Run run = run(id);
            if (run == null || !run.active() || run.state.equals("stopping")
                    || !run.session.equals(session))
                return null;
            // Reuse a token already handed out for ungranted files before issuing a new one.
            String existing = null;
            try (Cursor cursor = db.rawQuery(
                    "SELECT permission_token FROM items WHERE run=? AND state='pending' "
                            + "AND granted=0 AND permission_token<>'' LIMIT 1",
                    new String[]{id})) {
                if (cursor.moveToFirst()) existing = cursor.getString(0);
            }
            Permission permission = new Permission();
            permission.token = existing == null ? UUID.randomUUID().toString() : existing;
            // The args must follow the placeholders in order: run, then the token when one exists,
            // then the limit.
            String matching = existing == null ? "permission_token=''" : "permission_token=?";
            String[] args = existing == null
                    ? new String[]{id, Integer.toString(run.limit)}
                    : new String[]{id, existing, Integer.toString(run.limit)};
            try (Cursor cursor = db.rawQuery(
                    "SELECT item FROM items WHERE run=? AND state='pending' AND granted=0 "
                            + "AND " + matching + " ORDER BY position LIMIT ?", args)) {
                while (cursor.moveToNext())
                    permission.files.add(new CleanupMedia.Item(new JSONObject(cursor.getString(0))));
            }
            // Nothing is left to ask for, so no token is issued.
            if (permission.files.isEmpty()) return null;
            if (existing == null)
                for (CleanupMedia.Item item : permission.files) {
                    ContentValues values = new ContentValues();
                    values.put("permission_token", permission.token);
                    // The update repeats the state and granted filter, so only rows that are still
                    // eligible get tagged.
                    db.update("items", values,
                            "run=? AND uri=? AND state='pending' AND granted=0",
                            new String[]{id, item.uri});
                }
            db.setTransactionSuccessful();
            return permission;
        } finally { db.endTransaction(); }
    }

    /**
     * Marks every item with this token as granted and clears the token. It returns false on a
     * session mismatch, or when the token matches nothing, for example because it was already
     * used.
     */
    boolean grant(String id, String session, String token) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Run run = run(id);
            if (run == null || !run.active() || run.state.equals("stopping")
                    || !run.session.equals(session)) return false;
            ContentValues values = new ContentValues();
            values.put("granted", 1);
            values.put("permission_token", "");
            int changed = db.update("items", values,
                    "run=? AND permission_token=? AND state='pending' AND granted=0",
                    new String[]{id, token});
            db.setTransactionSuccessful();
            return changed > 0;
        } finally { db.endTransaction(); }
    }

    /**
     * Pending items go back to ungranted with no token, so the next permission() call puts them in
     * a fresh batch; items no longer pending are left alone.
     */
    void revokeGrants(String id, List<CleanupMedia.Item> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (CleanupMedia.Item item : items) {
                ContentValues values = new ContentValues();
                values.put("granted", 0);
                values.put("permission_token", "");
                db.update("items", values, "run=? AND uri=? AND state='pending'",
                        new String[]{id, item.uri});
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Marked before the delete is tried, so if the process dies run() counts the item as
     * uncertain, and next() and granted() stop returning it.
     */
    void removing(String id, CleanupMedia.Item item) {
        ContentValues values = new ContentValues();
        values.put("state", "removing");
        getWritableDatabase().update("items", values,
                "run=? AND uri=? AND state='pending'", new String[]{id, item.uri});
    }

    /**
     * Applies only from pending or removing, and the run counter rises only when a row changed, so
     * repeating result for the same item does not count it twice.
     */
    void result(String id, CleanupMedia.Item item, boolean removed) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("state", removed ? "removed" : "skipped");
            int changed = db.update("items", values,
                    "run=? AND uri=? AND state IN ('pending','removing')",
                    new String[]{id, item.uri});
            if (changed > 0)
                db.execSQL(removed
                        ? "UPDATE runs SET removed=removed+1 WHERE id=?"
                        : "UPDATE runs SET skipped=skipped+1 WHERE id=?", new Object[]{id});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Unlike runState, this overwrites the state with no guard.
     */
    void state(String id, String state, String message) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("error", message);
        getWritableDatabase().update("runs", values, "id=?", new String[]{id});
    }

    /**
     * Returns an empty string for an unknown run, and unlike Run.summary it leaves out the
     * remaining count.
     */
    String summary(String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT removed,skipped FROM runs WHERE id=?", new String[]{id})) {
            if (!cursor.moveToFirst()) return "";
            return String.format(Locale.getDefault(),
                    "%,d deleted from phone · %,d skipped", cursor.getLong(0), cursor.getLong(1));
        }
    }

    /**
     * Returns the newest run for the destination, whatever its state.
     */
    String latest(String destination) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM runs WHERE destination=? ORDER BY created DESC LIMIT 1",
                new String[]{destination})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}

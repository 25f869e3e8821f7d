/*
 * Uploads one queued photo to the server in resumable chunks. Without a stored hash it first reads
 * the whole file for its SHA-256 and checks the size. It then posts the metadata to get an upload
 * id and the server's offset, skips that many bytes, sends the rest and completes the upload. It
 * accepts the photo as done only once the server's hash and size match. Progress goes to the queue
 * and preferences after each step, so a retry can resume.
 */
package app.branevo.backup;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class UploadEngine {
  final Context context;
  final Settings settings;
  final PhotoQueue queue;
  final Api api;
  final String destination;

  /**
   * The destination is captured once so a change in settings during the upload can be detected
   * before marking the photo done.
   */
  UploadEngine(Context context, Settings settings, PhotoQueue queue) throws Exception {
    this.context = context;
    this.settings = settings;
    this.queue = queue;
    api = new Api(settings);
    destination = api.destination;
  }

  UploadEngine(Context context, Settings settings, PhotoQueue queue, TransferControl control)
      throws Exception {
    this(context, settings, queue);
    api.control = control;
  }

  /**
   * A photo whose folder no longer matches its stored key is marked unavailable in the queue and
   * skipped.
   */
  boolean current(PhotoQueue.Photo photo) {
    if (photo.folderKey.equals(LocalPhotos.currentFolder(context, photo.uri))) return true;
    queue.unavailable(photo);
    return false;
  }

  InputStream open(PhotoQueue.Photo photo) throws IOException {
    return OriginalFiles.open(context, photo.uri);
  }

  /**
   * Returns true only after server verification and queue.done. It returns false on a stop, a
   * folder or destination change, or when the photo left the queue, and throws IOException when a
   * retry is needed.
   */
  boolean upload(PhotoQueue.Photo photo, BooleanSupplier stopped) throws Exception {
    OriginalFiles.requireAccess(context);
    // Stops when asked to or when the photo has left the queue.
    BooleanSupplier stop = () -> stopped.getAsBoolean() || !queue.includes(photo);
    if (stop.getAsBoolean()) return false;
    settings.prefs.edit().putString("current_folder", photo.folderKey).putLong("current_size", 0)
        .putLong("current_done", 0).apply();
    // One 1 MiB buffer serves both hashing and chunking, which also caps each chunk at 1,048,576
    // bytes.
    byte[] buffer = new byte[1024 * 1024];
    String hash = photo.sha;
    // A hash stored by an earlier attempt is reused, so the file is not read twice.
    if (hash == null) {
      settings.state("Checking “" + photo.name + "”…");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long size = 0;
      try (InputStream input = open(photo)) {
        long lastHeartbeat = 0;
        for (int read; (read = input.read(buffer)) != -1;) {
          OriginalFiles.requireAccess(context);
          if (stop.getAsBoolean()) return false;
          digest.update(buffer, 0, read);
          size += read;
          long now = System.currentTimeMillis();
          // Limits heartbeat writes to at most one per second during hashing.
          if (now - lastHeartbeat >= 1000) {
            settings.prefs.edit().putLong("heartbeat", now).apply();
            lastHeartbeat = now;
          }
        }
      }
      if (size != photo.size) throw new IOException("File is still being saved. Will retry.");
      StringBuilder text = new StringBuilder();
      // Masking with 0xff keeps negative bytes from printing as sign-extended hex, giving 64
      // characters for the 32-byte digest.
      for (byte value : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      hash = text.toString();
      queue.progress(photo, hash, null, 0);
    }
    JSONObject result;
    // A fresh stream is opened because hashing consumed the previous one.
    try (InputStream input = open(photo)) {
      if (stop.getAsBoolean() || !current(photo)) return false;
      JSONObject body = spec(photo, hash);
      OriginalFiles.requireAccess(context);
      JSONObject plan = api.request("POST", "/api/v1/uploads", body);
      String id = plan.getString("upload_id");
      long offset = plan.getLong("offset");
      queue.progress(photo, hash, id, offset);
      result = plan;
      // If the server already has the whole file, nothing is sent and the plan itself is verified
      // below.
      if (!plan.getBoolean("complete")) {
        // Skip the bytes the server already has.
        long remaining = offset;
        while (remaining > 0) {
          if (stop.getAsBoolean()) return false;
          long skipped = input.skip(remaining);
          // skip may return 0 before the end, so reading one byte tells a stalled skip from a file
          // that has become shorter.
          if (skipped == 0) {
            if (input.read() == -1) throw new IOException("File changed during backup.");
            skipped = 1;
          }
          remaining -= skipped;
        }
        while (offset < photo.size) {
          OriginalFiles.requireAccess(context);
          if (stop.getAsBoolean()) return false;
          // With size 2,500,000 and offset 2,097,152 this is min(1,048,576, 402,848) = 402,848, so
          // the cast cannot overflow.
          int size = (int) Math.min(buffer.length, photo.size - offset);
          int read = 0;
          while (read < size) {
            int count = input.read(buffer, read, size - read);
            if (count < 0) throw new IOException("File changed during backup.");
            read += count;
          }
          settings.state("Backing up “" + photo.name + "”…");
          OriginalFiles.requireAccess(context);
          if (stop.getAsBoolean()) return false;
          long newOffset = api.chunk(id, offset, buffer, read).getLong("offset");
          // The server must report exactly offset plus read, or the attempt is abandoned so the
          // next one restarts from the server's offset.
          if (newOffset != offset + read) {
            throw new IOException("Upload position changed. Will resume safely.");
          }
          offset = newOffset;
          queue.progress(photo, hash, id, offset);
          settings.prefs.edit().putLong("current_done", offset)
              .putLong("current_size", photo.size).putLong("heartbeat", System.currentTimeMillis())
              .apply();
        }
        OriginalFiles.requireAccess(context);
        if (stop.getAsBoolean() || !current(photo)) return false;
        result = api.request("POST", "/api/v1/uploads/" + id + "/complete", null);
      }
    }
    OriginalFiles.requireAccess(context);
    if (!result.getBoolean("complete") || !hash.equals(result.getString("sha256"))
        || result.getLong("size") != photo.size) {
      throw new IOException("Server verification is incomplete. Will retry.");
    }
    // If the destination changed mid-upload, the photo is not recorded as done for the old one.
    if (!destination.equals(settings.destination())) return false;
    queue.done(photo, hash, result.optLong("asset_id", 0), destination);
    settings.prefs.edit().putLong("last_backup", System.currentTimeMillis())
        .putLong("current_done", 0).putLong("current_size", 0).apply();
    return true;
  }

  /**
   * Builds the upload request body, sending a null folder as an empty string.
   */
  static JSONObject spec(PhotoQueue.Photo photo, String hash) throws JSONException {
    return new JSONObject()
        .put("sha256", hash)
        .put("size", photo.size)
        .put("filename", photo.name)
        .put("mime_type", photo.mime)
        .put("source_id", photo.source)
        .put("relative_path", photo.folder == null ? "" : photo.folder)
        .put("captured_at_ms", MediaDates.milliseconds(photo.captured))
        .put("file_modified_at_ms", MediaDates.seconds(photo.modified))
        .put("file_added_at_ms", MediaDates.seconds(photo.added));
  }
}

/*
 * Pulls the paired destination's photo history into PhotoQueue in pages of 200, starting each page
 * from the cursor stored in the queue.
 */
package app.branevo.backup;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistorySync {
  /** Imports the paired phone's photo history page by page, within a time and page limit. */
  static void refresh(Settings settings, PhotoQueue queue, Api api) throws Exception {
    String destination = api.destination;
    if (destination == null) throw new IllegalArgumentException("History requires a paired phone");
    // A 15-second budget and a 20-page cap limit one call to 4000 records at most.
    long deadline = SystemClock.elapsedRealtime() + 15_000;
    // The loop also stops if the paired destination in Settings changes partway through.
    for (int pages = 0; pages < 20 && SystemClock.elapsedRealtime() < deadline
        && destination.equals(settings.destination()); pages++) {
      // The cursor is read back from the queue on each page rather than taken straight from the
      // response.
      long cursor = queue.historyCursor(destination);
      JSONObject response = api.request("GET", "/api/v1/photos?limit=200&after=" + cursor, null);
      JSONArray photos = response.getJSONArray("photos");
      queue.importHistory(destination, photos, response.getLong("next_cursor"));
      // A page shorter than 200 means the history has been read to its end.
      if (photos.length() < 200) break;
    }
  }
}

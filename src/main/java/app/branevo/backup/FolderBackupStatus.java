/*
 * Counts a folder's backup state against its date policy and formats it for display. The
 * constructor sums the per-day file counts the policy includes to get selected and outside, then
 * derives queued. The text and progress methods only read these fields.
 */
package app.branevo.backup;

import java.text.NumberFormat;
import java.util.Map;

final class FolderBackupStatus {
  final long total, selected, outside, backedUp, selectedDone, attention, queued, toRecheck, selectedRecheck, retryAt;
  FolderBackupStatus(LocalPhotos.Folder folder, FolderPolicy policy, long backedUp, long selectedDone,
                     long toRecheck, long selectedRecheck,
                     long dateMatched, long attention, long retryAt) {
    total = folder.count;
    long selectedTotal = 0;
    for (Map.Entry<Long, Integer> day : folder.days.entrySet()) {
      // A day's file count is added only when the policy includes that day.
      if (policy.includes(day.getKey())) selectedTotal += day.getValue();
    }
    selected = selectedTotal;
    // Clamped so it never goes negative.
    outside = Math.max(0, total - selected);
    this.backedUp = backedUp;
    this.selectedDone = selectedDone;
    this.toRecheck = toRecheck;
    this.selectedRecheck = selectedRecheck;
    this.attention = attention;
    this.retryAt = retryAt;
    // Queued is the larger of the given pending count and the unfinished selected files, minus those to recheck.
    long pending = Math.max(dateMatched, selected - selectedDone - attention);
    // Example: with selected 100, selectedDone 60, attention 5 and dateMatched 20, pending is
    // max(20, 35) = 35; with selectedRecheck 10, queued is 25.
    queued = Math.max(0, pending - selectedRecheck);
  }

  static String number(long value) {
    // Uses digit grouping for the default locale.
    return NumberFormat.getIntegerInstance().format(value);
  }

  /**
   * The recheck and attention parts appear only when they are nonzero.
   */
  String counters() {
    return number(backedUp) + " backed up · " + number(queued) + " queued"
        + (toRecheck > 0 ? " · " + number(toRecheck) + " to recheck" : "")
        + (attention > 0 ? " · " + number(attention) + " need attention" : "");
  }

  String cardText() {
    return counters() + (outside > 0 ? "\n" + number(outside) + " outside selected dates" : "");
  }

  String detailText() {
    String selectedLine = selected == 0
        ? "No files match the selected dates."
        : number(selectedDone) + " of " + number(selected) + " selected files verified";
    return counters() + "\n" + selectedLine
        + (outside > 0 ? "\n" + number(outside) + " outside selected dates. Choose All time or add a range to include them." : "");
  }

  /**
   * Progress is in thousandths of the selected files: 60 of 100 gives 600. It is capped at 1000 if
   * more files are done than selected.
   */
  int progress() {
    if (selected == 0) return 0;
    return (int) Math.min(1000, selectedDone * 1000 / selected);
  }
}

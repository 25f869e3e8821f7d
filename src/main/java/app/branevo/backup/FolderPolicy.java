/*
 * Decides which days of a folder are selected for backup. With allTime every day is selected;
 * otherwise each day from since onward is selected, plus the days inside any listed range. Static
 * helpers convert between epoch milliseconds, epoch days, ISO strings and display labels.
 */
package app.branevo.backup;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** Folder date-selection policy. Dates are held as epoch days and written as YYYY-MM-DD. */
final class FolderPolicy {
  /**
   * Both first and last are inclusive epoch days.
   */
  static final class Range {
    final long id, first, last;
    Range(long id, long first, long last) { this.id = id; this.first = first; this.last = last; }
  }
  final String key; final long since; final boolean allTime; final List<Range> ranges;
  FolderPolicy(String key, long since, boolean allTime, List<Range> ranges) {
    this.key = key; this.since = since; this.allTime = allTime; this.ranges = ranges;
  }
  static long today() { return LocalDate.now().toEpochDay(); }
  /**
   * Uses the device's default time zone, so a moment near midnight can fall on different days in
   * different zones.
   */
  static long day(long epochMillis) {
    return Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
  }
  static String date(long epochDay) { return LocalDate.ofEpochDay(epochDay).toString(); }
  static String label(long epochDay) {
    return LocalDate.ofEpochDay(epochDay).format(DateTimeFormatter.ofPattern("d MMM yyyy"));
  }
  /**
   * Surrounding spaces are trimmed. Text that is not an ISO date makes LocalDate.parse throw, and
   * years outside 1900 to 9999 are rejected.
   */
  static long parse(String value) {
    LocalDate date = LocalDate.parse(value.trim());
    if (date.getYear() < 1900 || date.getYear() > 9999) throw new IllegalArgumentException("Date out of range");
    return date.toEpochDay();
  }
  boolean includes(long epochDay) {
    // since acts as an open-ended start; ranges can only add days before it.
    if (allTime || epochDay >= since) return true;
    for (Range range : ranges) if (epochDay >= range.first && epochDay <= range.last) return true;
    return false;
  }
  /**
   * Gives "All time", or "From" and the since label, followed by the range count when there are
   * ranges.
   */
  String label() {
    if (allTime) return "All time";
    return "From " + label(since) + (ranges.isEmpty() ? ""
        : " · " + ranges.size() + (ranges.size() == 1 ? " range" : " ranges"));
  }
}

/*
 * Draws a bar chart of media counts per epoch day, lets the user pan, pinch-zoom and drag to pick
 * a day range, and reports that range to a listener. data() sets the full extent [min, max) and
 * resets the visible window [left, right). Zoom, pan and selection reveal move that window and
 * then call clamp to keep it inside the extent. onDraw groups the visible days into at most 512
 * bars and overlays in green the counts the policy includes. Touch handling chooses between
 * letting the parent scroll, a horizontal drag that selects or moves a handle, and a tap that
 * selects one day.
 */
package app.branevo.backup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** Compact timeline of media counts per day with a selectable date range. */
final class FolderTimelineView extends View {
  static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("d MMM yy");
  static final DateTimeFormatter LONG_DATE = DateTimeFormatter.ofPattern("MMM yyyy");
  interface Listener { void selected(long start, long end); }
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  final RectF bar = new RectF();
  final float density = getResources().getDisplayMetrics().density;
  final ScaleGestureDetector pinch;
  TreeMap<Long, Integer> days = new TreeMap<>();
  FolderPolicy policy;
  /**
   * Sized for 512 bins plus 2: start is floored and end is ceiled, so the bucket count in onDraw
   * can exceed bins by up to two.
   */
  final int[] counts = new int[514], included = new int[514];
  /**
   * min and max are the full extent in epoch days, with max exclusive; left and right are the
   * visible window and may be fractional; first and last are inclusive selected days; anchor is
   * the day under the finger at touch-down.
   */
  double min, max, left, right; long first, last, anchor;
  boolean hasSelection, scaling, moving, dragging;
  /**
   * handle is 0 for no handle, 1 for the start edge and 2 for the end edge.
   */
  float previousX, downX, downY; int handle; Listener listener;

  FolderTimelineView(Context context) {
    super(context);
    setFocusable(true);
    pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaling = true;
        return true;
      }

      @Override public boolean onScale(ScaleGestureDetector detector) {
        zoom(detector.getScaleFactor(), fraction(detector.getFocusX()));
        return true;
      }
    });
  }

  float dp(float value) {
    return density * value;
  }

  void data(TreeMap<Long, Integer> days, FolderPolicy policy) {
    this.days = days;
    this.policy = policy;
    // With no data, the extent is the seven days ending today: min = today - 6 and max = today +
    // 1.
    min = days.isEmpty() ? FolderPolicy.today() - 6 : days.firstKey();
    max = (days.isEmpty() ? FolderPolicy.today() : days.lastKey()) + 1;
    // Widen short ranges to at least a week, extending backwards.
    if (max - min < 7) {
      // Example: a single day D gives min D and max D+1, a gap of 6, so min becomes D-3 and max
      // becomes D+4.
      min -= Math.ceil((7 - (max - min)) / 2.0);
      max = min + 7;
    }
    // Each new data set resets the view to the whole extent.
    left = min;
    right = max;
    invalidate();
    describe();
  }

  void policy(FolderPolicy policy) {
    this.policy = policy;
    invalidate();
  }

  void selection(long newFirst, long newLast, boolean reveal) {
    first = newFirst;
    last = newLast;
    hasSelection = true;
    // The window moves only when the selection lies wholly outside it.
    if (reveal && (newLast < left || newFirst >= right)) {
      // The span is the selection plus 3 days, at least 7 and at most the extent. Example: first
      // 100 and last 104 give a span of 7, so the window becomes 99 to 106.
      double span = Math.max(7, Math.min(max - min, newLast - newFirst + 3));
      left = Math.max(min, newFirst - 1);
      right = left + span;
      clamp();
    }
    invalidate();
    describe();
  }

  void clearSelection() {
    hasSelection = false;
    invalidate();
    describe();
  }

  void all() {
    left = min;
    right = max;
    invalidate();
    describe();
  }

  void zoom(double factor, double focus) {
    double span = right - left;
    // The new span is span/factor, no smaller than 3 days (or the extent if that is shorter) and
    // no larger than the extent.
    double next = Math.max(Math.min(3, max - min), Math.min(max - min, span / factor));
    // This keeps the day under the focus point fixed. Example: left 0, span 10, focus 0.5 and
    // factor 2 give left 2.5 and right 7.5, so day 5 stays centred.
    left += span * focus - next * focus;
    right = left + next;
    clamp();
    invalidate();
    describe();
  }

  void pan(double days) {
    left += days;
    right += days;
    clamp();
    invalidate();
    describe();
  }

  void clamp() {
    // The span is first capped at the extent, then the window slides to lie within [min, max].
    double span = Math.min(right - left, max - min);
    left = Math.max(min, Math.min(left, max - span));
    right = left + span;
  }

  float plotLeft() {
    return dp(10);
  }

  float plotRight() {
    return getWidth() - dp(10);
  }

  double fraction(float pixel) {
    // Clamped to 0..1. The Math.max(1, ...) avoids dividing by zero when the view is 20dp wide or
    // narrower.
    return Math.max(0, Math.min(1, (pixel - plotLeft()) / Math.max(1, plotRight() - plotLeft())));
  }

  long at(float pixel) {
    // The result is always a whole day inside the extent, from min to max-1.
    return Math.max((long) min, Math.min((long) max - 1, (long) Math.floor(left + fraction(pixel) * (right - left))));
  }

  float x(double day) {
    // Not clamped, so days outside the window map to points off the plot; onDraw clips them.
    return (float) (plotLeft() + (day - left) / (right - left) * (plotRight() - plotLeft()));
  }

  void describe() {
    // The end label uses ceil(right) - 1, the last day that is even partly visible.
    setContentDescription("Media timeline, " + FolderPolicy.label((long) left) + " to "
        + FolderPolicy.label((long) Math.ceil(right) - 1) + (hasSelection ? ". Selected "
        + FolderPolicy.label(first) + " to " + FolderPolicy.label(last) : ""));
  }

  void notifySelection() {
    if (listener != null) listener.selected(first, last);
    describe();
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (right <= left) return;
    float top = dp(34), bottom = getHeight() - dp(40);
    // One bar per 7dp of plot width, limited to 1..512 bars.
    int bins = Math.max(1, Math.min(512, (int) ((plotRight() - plotLeft()) / dp(7))));
    // bucket is the number of days per bar, rounded up. Example: a 90-day window on a plot 300dp
    // wide gives 42 bins and 3-day buckets.
    long bucket = Math.max(1, (long) Math.ceil((right - left) / bins)), start = (long) Math.floor(left);
    long end = (long) Math.ceil(right);
    int count = (int) ((end - start + bucket - 1) / bucket); int peak = 1;
    Arrays.fill(counts, 0); Arrays.fill(included, 0);
    // subMap covers [start, end), so every index falls in 0..count-1.
    for (Map.Entry<Long, Integer> entry : days.subMap(start, true, end, false).entrySet()) {
      int index = (int) ((entry.getKey() - start) / bucket); counts[index] += entry.getValue();
      // Included counts are a subset of the totals. peak comes from the totals, so the green bars
      // share the grey bars' scale.
      if (policy != null && policy.includes(entry.getKey())) included[index] += entry.getValue();
      // peak starts at 1, so the height division never divides by zero.
      peak = Math.max(peak, counts[index]);
    }
    paint.setTextSize(dp(11)); paint.setColor(MainActivity.MUTED);
    canvas.drawText(peak + (bucket == 1 ? " / day" : " / " + bucket + " days"), plotLeft(), dp(17), paint);
    paint.setStrokeWidth(dp(1)); paint.setColor(Color.rgb(233, 238, 235));
    for (int i = 0; i < 3; i++) { float y = top + (bottom - top) * i / 2; canvas.drawLine(plotLeft(), y, plotRight(), y, paint); }
    canvas.save(); canvas.clipRect(plotLeft(), top - dp(6), plotRight(), bottom + dp(6));
    // The band ends at last + 1 because last is inclusive and x() gives the left edge of a day.
    if (hasSelection) { paint.setColor(Color.argb(24, 8, 127, 115)); canvas.drawRect(x(first), top, x(last + 1), bottom, paint); }
    for (int i = 0; i < count; i++) {
      float barLeft = x(start + i * bucket) + dp(1), barRight = Math.max(barLeft + dp(1), x(start + (i + 1) * bucket) - dp(1));
      if (counts[i] > 0) { paint.setColor(Color.rgb(197, 210, 204)); bar.set(barLeft, bottom - (bottom - top) * counts[i] / peak, barRight, bottom); canvas.drawRoundRect(bar, dp(2), dp(2), paint); }
      // Drawn after the grey bar so the included part overlays it.
      if (included[i] > 0) { paint.setColor(MainActivity.GREEN); bar.set(barLeft, bottom - (bottom - top) * included[i] / peak, barRight, bottom); canvas.drawRoundRect(bar, dp(2), dp(2), paint); }
    }
    if (hasSelection) { paint.setColor(MainActivity.INK); paint.setStrokeWidth(dp(2));
      // The handles sit at the same x positions that onTouchEvent tests within 22dp.
      for (int i = 0; i < 2; i++) { float position = x(i == 0 ? first : last + 1); canvas.drawLine(position, top, position, bottom, paint); bar.set(position - dp(4), top + dp(30), position + dp(4), top + dp(56)); canvas.drawRoundRect(bar, dp(4), dp(4), paint); }
    }
    canvas.restore(); paint.setColor(MainActivity.MUTED); paint.setTextSize(dp(11));
    // Windows longer than 500 days use month-and-year labels.
    DateTimeFormatter formatter = right - left > 500 ? LONG_DATE : SHORT_DATE;
    String startLabel = LocalDate.ofEpochDay((long) left).format(formatter);
    String endLabel = LocalDate.ofEpochDay((long) Math.ceil(right) - 1).format(formatter);
    canvas.drawText(startLabel, plotLeft(), getHeight() - dp(13), paint);
    canvas.drawText(endLabel, plotRight() - paint.measureText(endLabel), getHeight() - dp(13), paint);
    if (days.isEmpty()) { paint.setTextSize(dp(14)); String message = "No photos or videos";
      canvas.drawText(message, (getWidth() - paint.measureText(message)) / 2, (top + bottom) / 2, paint); }
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // The pinch detector sees every event so that it can track pointers before a second finger
    // lands.
    if (!isEnabled()) return false; pinch.onTouchEvent(event); int action = event.getActionMasked(); float x = event.getX();
    // Until the drag direction is known, the parent may still intercept, for example to scroll
    // vertically.
    if (action == MotionEvent.ACTION_DOWN) { getParent().requestDisallowInterceptTouchEvent(false); downX = x; previousX = x; downY = event.getY(); scaling = false; dragging = false;
      // A press within 22dp of the start edge grabs handle 1, then the end edge grabs handle 2;
      // the start edge wins when both are close.
      handle = hasSelection && Math.abs(x - this.x(first)) < dp(22) ? 1 : hasSelection && Math.abs(x - this.x(last + 1)) < dp(22) ? 2 : 0; anchor = at(x); return true; }
    // Once a second finger has been seen, scaling stays true until the next down, so later moves
    // and the up do not change the selection.
    if (event.getPointerCount() > 1) { getParent().requestDisallowInterceptTouchEvent(true); scaling = true; return true; }
    if (action == MotionEvent.ACTION_MOVE && !scaling) {
      if (!dragging) { float horizontal = Math.abs(x - downX), vertical = Math.abs(event.getY() - downY);
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // A mainly vertical move past the touch slop is left to the parent. dragging stays false,
        // so the next move is checked again.
        if (vertical > horizontal && vertical > slop) { getParent().requestDisallowInterceptTouchEvent(false); return true; }
        // Horizontal movement below the slop is ignored. Past it, the gesture becomes a drag and
        // the parent is stopped from intercepting.
        if (horizontal < slop) return true; dragging = true; getParent().requestDisallowInterceptTouchEvent(true); }
      // When moving is set, the pixel change is turned into days and pans the window the opposite
      // way. Otherwise the day under the finger moves handle 1 (not past last) or handle 2 (not
      // before first); with no handle, the range spans from anchor to this day in either order.
      if (moving) pan((previousX - x) / Math.max(1, plotRight() - plotLeft()) * (right - left));
      else { long day = at(x); if (handle == 1) first = Math.min(day, last); else if (handle == 2) last = Math.max(first, day); else { first = Math.min(anchor, day); last = Math.max(anchor, day); }
        // The listener is called on every move step, so it receives each intermediate range.
        hasSelection = true; notifySelection(); }
      previousX = x; return true; }
    // A tap is an up within 4dp of the down point, with no handle and no pinch. It selects the
    // single anchor day.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) { if (action == MotionEvent.ACTION_UP && !moving && !scaling && Math.abs(x - downX) < dp(4) && handle == 0) { first = last = anchor; hasSelection = true; notifySelection(); performClick(); }
      getParent().requestDisallowInterceptTouchEvent(false); }
    return true;
  }

  @Override public boolean performClick() { super.performClick(); return true; }

  @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    // Accessibility services can scroll the timeline; performAccessibilityAction maps the two
    // actions to pan.
    super.onInitializeAccessibilityNodeInfo(info); info.setScrollable(true);
    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
  }

  @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
    // Each scroll action moves half a window; clamp stops it at the ends of the extent.
    if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) { pan((right - left) / 2); return true; }
    if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) { pan(-(right - left) / 2); return true; }
    return super.performAccessibilityAction(action, arguments);
  }
}

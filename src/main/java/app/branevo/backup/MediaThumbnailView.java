/*
 * ImageView that paints a rounded duration badge over the bottom-right corner of video thumbnails.
 * setMedia computes the badge text and requests a redraw, and onDraw paints the badge on top of
 * the image.
 */
package app.branevo.backup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import java.util.Locale;

/** Thumbnail cell with a play/duration badge for videos. */
class MediaThumbnailView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String badge;

    MediaThumbnailView(Context context) {
        super(context);
    }

    void setMedia(LocalPhotos.Photo photo) {
        // Duration is in milliseconds: 125,000 gives "▶ 2:05". A zero duration shows "▶ Video",
        // and non-videos or null get no badge.
        long seconds = photo == null ? 0 : photo.duration / 1000;
        badge = photo != null && photo.video
                ? "▶ " + (photo.duration > 0
                ? String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
                : "Video")
                : null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badge == null) return;
        // Sizes are dp scaled by display density: text is 11, the badge is 22 tall, the text is
        // padded 6 on each side, and the badge sits 4 from the right and bottom edges.
        float scale = getResources().getDisplayMetrics().density;
        paint.setTextSize(11 * scale);
        float width = paint.measureText(badge) + 12 * scale;
        float right = getWidth() - 4 * scale; float bottom = getHeight() - 4 * scale;
        paint.setColor(0xC0202927);
        canvas.drawRoundRect(right - width, bottom - 22 * scale, right, bottom, 4 * scale, 4 * scale, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawText(badge, right - width + 6 * scale, bottom - 6 * scale, paint);
    }
}

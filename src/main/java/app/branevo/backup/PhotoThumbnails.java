/*
 * Loads thumbnails asynchronously for ImageViews, keeping results only in a byte-sized in-memory
 * cache. Each bound view's tag holds its current Request, and a result is applied on the main
 * thread only if the tag still points to that request. Rebinding or cancel clears the tag and
 * cancels the work, and close stops all work and empties the cache. When the bounded worker queue
 * is full, binding is retried after 80 ms.
 */
package app.branevo.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Memory-only thumbnail loader with two workers and a byte-bounded cache.
 */
final class PhotoThumbnails implements AutoCloseable {
    final Handler main = new Handler(Looper.getMainLooper());
    final ContentResolver resolver;
    /**
     * Two fixed threads with a queue of 96 tasks; further submissions throw
     * RejectedExecutionException.
     */
    final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            2, 2, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(96));
    /**
     * Requests that are queued or running, tracked so close can cancel them.
     */
    final Set<Request> active = ConcurrentHashMap.newKeySet();
    /**
     * Capacity counts bitmap bytes, 16 MiB in all, because sizeOf returns each bitmap's allocation
     * size.
     */
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    volatile boolean closed;

    PhotoThumbnails(Context context) {
        resolver = context.getApplicationContext().getContentResolver();
    }

    /** Detaches an ImageView and cancels its pending request. */
    void cancel(ImageView view) {
        // Clearing the tag first makes any result already posted for the old request fail its tag
        // check.
        Object previous = view.getTag();
        view.setTag(null);
        if (previous instanceof Request) {
            Request request = (Request) previous;
            request.signal.cancel();
            if (request.future != null) {
                request.future.cancel(true);
                // Removing the queued task frees its slot in the 96-entry queue instead of waiting
                // for it to reach a worker.
                if (request.future instanceof Runnable) workers.remove((Runnable) request.future);
            }
            active.remove(request);
        }
    }

    void bind(ImageView view, LocalPhotos.Photo photo) {
        // Clears the previous image, badge and request before the view is reused for another
        // photo.
        cancel(view);
        view.setImageDrawable(null);
        if (view instanceof MediaThumbnailView) ((MediaThumbnailView) view).setMedia(photo);
        if (photo == null || closed) return;
        String key = photo.cacheKey();
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        Request request = new Request(view);
        view.setTag(request);
        active.add(request);
        try {
            request.future = workers.submit(() -> {
                Bitmap bitmap = null;
                try {
                    if (!request.signal.isCanceled()) {
                        bitmap = Build.VERSION.SDK_INT >= 29
                                ? resolver.loadThumbnail(photo.uri, new Size(256, 256), request.signal)
                                : photo.video
                                ? MediaStore.Video.Thumbnails.getThumbnail(resolver, photo.id,
                                MediaStore.Video.Thumbnails.MINI_KIND, null)
                                : MediaStore.Images.Thumbnails.getThumbnail(resolver, photo.id,
                                MediaStore.Images.Thumbnails.MINI_KIND, null);
                        if (bitmap != null && Build.VERSION.SDK_INT < 29
                                && Math.max(bitmap.getWidth(), bitmap.getHeight()) > 256) {
                            // Pre-29 thumbnails are scaled so the longer side is 256: 512×384
                            // gives a scale of 0.5 and 256×192.
                            float scale = 256f / Math.max(bitmap.getWidth(), bitmap.getHeight());
                            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                            // The source bitmap is recycled only when createScaledBitmap returned
                            // a new object.
                            if (scaled != bitmap) bitmap.recycle();
                            bitmap = scaled;
                        }
                        // A bitmap loaded after close or cancellation is not cached.
                        if (bitmap != null && !closed && !request.signal.isCanceled()) {
                            cache.put(key, bitmap);
                        }
                    }
                } catch (Exception ignored) {
                    // Missing or unreadable local media just keeps its neutral background.
                }
                active.remove(request);
                Bitmap result = bitmap;
                // The view is touched only on the main thread, and a view that was
                // garbage-collected or rebound is ignored.
                main.post(() -> {
                    ImageView target = request.view.get();
                    if (!closed && !request.signal.isCanceled()
                            && target != null && target.getTag() == request) {
                        target.setTag(null);
                        if (result != null) target.setImageBitmap(result);
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
            active.remove(request);
            // Worker queue is full; retry shortly if the view is still bound to this request.
            main.postDelayed(() -> {
                ImageView target = request.view.get();
                if (!closed && target != null && target.getTag() == request) bind(target, photo);
            }, 80);
        }
    }

    void invalidate() {
        cache.evictAll();
    }

    /** Cancels every active request, drops pending callbacks and clears the cache. */
    @Override
    public void close() {
        // Setting closed first stops workers from caching and callbacks from applying results
        // while shutdown runs.
        closed = true;
        for (Request request : active) {
            request.signal.cancel();
            if (request.future != null) request.future.cancel(true);
        }
        active.clear();
        workers.shutdownNow();
        // Drops pending result callbacks and delayed rebind retries.
        main.removeCallbacksAndMessages(null);
        cache.evictAll();
    }

    static final class Request {
        final CancellationSignal signal = new CancellationSignal();
        final WeakReference<ImageView> view;
        Future<?> future;
        Request(ImageView view) {
            this.view = new WeakReference<>(view);
        }
    }
}

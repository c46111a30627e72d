/*
 * Loads images from URLs on a two-thread pool that every fetcher shares, shrinks them to fit the
 * fetcher's width and height, and sets them on image views on the main thread. A memory cache
 * exists only after addImageCache is called; without it, every load fetches again. A static map
 * holds the last URL given to each view. A result that arrives late for an older URL still fills
 * the cache but leaves the view's newer image in place.
 */
package com.qualafen.async_image_cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs off the main thread, scales them to the fetcher's size, keeps them in a
 * memory cache and sets them on their views.
 */
public class ImageFetcher {
    /**
     * These are static, so all fetchers queue their work on the same two threads.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The URL each view was last given, so that a late answer for an older one is dropped. */
    private static final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
    /**
     * This stays null until addImageCache is called, and loadImage and its callback both check for
     * that.
     */
    private LruCache<String, Bitmap> cache;
    private int imageWidth;
    private int imageHeight;

    public ImageFetcher(Context context) {
        this(context, 0, 0);
    }

    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        setImageSize(imageWidth, imageHeight);
    }

    public void addImageCache(Context context) {
        // The capacity is 8 × 1024 × 1024 = 8,388,608 bytes, counted by each bitmap's byte count.
        // A 500×500 bitmap at four bytes a pixel counts 1,000,000, so eight of them fit.
        cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    public void setImageSize(int size) {
        setImageSize(size, size);
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public void loadImage(final String url, final ImageView imageView) {
        if (url == null || url.length() == 0 || imageView == null) {
            return;
        }
        // The size is captured now, so a later setImageSize does not affect this load. The size is
        // also part of the key, so the same URL at 100×100 and 200×200 is cached as two entries,
        // "url@100x100" and "url@200x200".
        final int width = imageWidth, height = imageHeight;
        final String key = url + "@" + width + "x" + height;
        Bitmap cached = cache == null ? null : cache.get(key);
        if (cached != null) {
            // The URL is recorded even on a cache hit, so that a fetch still pending for an
            // earlier URL cannot replace this image.
            wanted.put(imageView, url);
            imageView.setImageBitmap(cached);
            return;
        }
        wanted.put(imageView, url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // This runs on a pool thread. A failed fetch returns null, which leaves the view's
                // current image and caches nothing.
                final Bitmap bitmap = fetch(url, width, height);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cache != null) {
                            cache.put(key, bitmap);
                        }
                        // A view that was given another URL meanwhile keeps that one.
                        if (url.equals(wanted.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url, int width, int height) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                // A width or height of zero or less turns scaling off. The scale keeps the aspect
                // ratio and only shrinks: a 400×200 image fitted to 100×100 gives min(0.25, 0.5) =
                // 0.25 and becomes 100×50, while a smaller image is left as it is.
                if (bitmap != null && width > 0 && height > 0) {
                    float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
                    if (scale < 1) {
                        // Math.max keeps a very thin image from rounding to a zero side, which
                        // createScaledBitmap rejects.
                        bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                    }
                }
                return bitmap;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure gives null and no image. This includes a malformed URL, a failed
            // connection, or an error status, for which getInputStream throws.
            return null;
        }
    }
}

/*
 * Images are shown by DisplayImage, which records the URL each view wants, uses the memory cache
 * when it can and otherwise shows the placeholder and hands the load to a pool of three threads. A
 * worker refreshes the file cache when the file is missing or older than the given timestamp, then
 * decodes the file at a reduced size. It adds the bitmap to the memory cache and posts it to the
 * main thread. The view gets the bitmap only if its entry in imageViewsUrls still holds that URL.
 */
package com.melvarex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.melvarex.model.AppParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows remote images (covers, icons) in ImageViews. Images go through a memory cache and a file
 * cache in AppParameters.COVERS_FILES_PATH, named after the last segment of their URL (a cover
 * "<contentId>.png" or "<contentId>.jpg"); they are downloaded on worker threads, and a view gets
 * its bitmap only if it still asks for that URL.
 */
public class LazyImageLoader {

    private static final int MAX_BITMAP_SIDE = 1024;

    private static LazyImageLoader lazyImageLoader;

    /**
     * The budget is one eighth of the maximum heap, counted in bytes because sizeOf returns the
     * bitmap's byte count; a 256 MB heap gives 32 MB of bitmaps.
     */
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    /**
     * Holds the last URL each view asked for; weak keys let views that are gone be collected.
     */
    private final Map<ImageView, String> imageViewsUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * At most three loads run at once; later ones wait in the pool's queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized LazyImageLoader getLazyImageLoaderSharedInstance(Context context) {
        if (lazyImageLoader == null)
            lazyImageLoader = new LazyImageLoader();
        return lazyImageLoader;
    }

    /**
     * @param timestamp the image's date on the server in seconds: an older cached file is fetched
     *                  again; Long.MIN_VALUE for none.
     */
    public void DisplayImage(final String url, final long timestamp, final ImageView imageView, int placeholderResId) {
        // Recorded first, so a load started earlier on this reused view for another URL is not
        // applied when it finishes.
        imageViewsUrls.put(imageView, url);
        Bitmap bitmap = url == null ? null : memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(placeholderResId);
        if (url == null)
            return;
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap loadedBitmap = loadBitmap(url, timestamp);
                if (loadedBitmap == null)
                    return;
                memoryCache.put(url, loadedBitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been given another URL while this load ran.
                        if (url.equals(imageViewsUrls.get(imageView)))
                            imageView.setImageBitmap(loadedBitmap);
                    }
                });
            }
        });
    }

    private Bitmap loadBitmap(String url, long timestamp) {
        // The file is named after the URL's last segment, so ".../123.png" is cached as "123.png".
        File file = new File(AppParameters.COVERS_FILES_PATH, Uri.parse(url).getLastPathSegment());
        // lastModified is in milliseconds, so it is divided by 1000 before comparing with the
        // timestamp in seconds.
        if (!file.exists() || (timestamp != Long.MIN_VALUE && file.lastModified() / 1000 < timestamp))
            downloadToFile(url, file);
        // The download failed and there was no earlier file.
        if (!file.exists())
            return null;
        // Decoded at most MAX_BITMAP_SIDE pixels wide or high.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the width and height into outWidth and outHeight.
        options.inJustDecodeBounds = true;
        decodeFile(file, options);
        options.inSampleSize = 1;
        // The sample size doubles until the longer side fits; 3000x2000 gives 3000, then 1500,
        // then 750, so inSampleSize is 4 and the bitmap is about 750x500.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_BITMAP_SIDE)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return decodeFile(file, options);
    }

    private Bitmap decodeFile(File file, BitmapFactory.Options options) {
        try {
            InputStream inputStream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Written to a temporary file first, so a broken download never replaces a cached image. */
    private void downloadToFile(String url, File file) {
        File tmpFile = new File(file.getPath() + "_tmp");
        try {
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // On any other status the cached file, if any, is left as it was.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return;
            }
            InputStream inputStream = connection.getInputStream();
            OutputStream outputStream = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1)
                outputStream.write(buffer, 0, count);
            outputStream.close();
            inputStream.close();
            connection.disconnect();
            // The cached file is replaced only after the whole body has been written.
            tmpFile.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written temporary file is removed.
            tmpFile.delete();
        }
    }
}

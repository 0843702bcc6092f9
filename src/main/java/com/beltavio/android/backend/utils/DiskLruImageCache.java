/*
 * A disk cache of bitmaps built on DiskLruCache. Each bitmap is compressed into the single value
 * stream of its entry and decoded again with BitmapFactory when read. Keys that are too long for
 * the disk cache are replaced by their hashes in diskKey. If the cache cannot be opened, diskCache
 * stays null: reads then return null and writes do nothing.
 */
package com.beltavio.android.backend.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * A disk cache of bitmaps, least recently used ones dropped first, kept in the folder "bitmaps" of
 * the given directory. Keys match [a-z0-9_-]{1,120}; one longer than the 64 characters that the
 * disk cache takes is stored under its MD5 sum.
 */
public class DiskLruImageCache {

    private static final String TAG = DiskLruImageCache.class.getSimpleName();
    /**
     * DiskLruCache ties stored entries to this version number; one entry holds exactly VALUE_COUNT
     * streams, and every read and write here uses index 0.
     */
    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;
    private static final int MAX_DISK_KEY_LENGTH = 64;

    private final Bitmap.CompressFormat compressFormat;
    private final int compressQuality;
    private DiskLruCache diskCache = null;

    /**
     * @param context         the app's context
     * @param dir             the directory that holds the cache's folder
     * @param maxBytes        the most bytes the cache keeps on disk
     * @param compressFormat  the format bitmaps are stored in
     * @param compressQuality the quality hint of {@link Bitmap#compress}
     */
    public DiskLruImageCache(Context context, String dir, int maxBytes,
                             Bitmap.CompressFormat compressFormat, int compressQuality) {
        this.compressFormat = compressFormat;
        this.compressQuality = compressQuality;
        try {
            // The cache lives in the folder "bitmaps" under dir and is bounded to maxBytes. An
            // IOException leaves diskCache null.
            diskCache = DiskLruCache.open(new File(dir, "bitmaps"), APP_VERSION, VALUE_COUNT, maxBytes);
        } catch (IOException e) {
            Log.e(TAG, "could not open the bitmap disk cache in " + dir, e);
        }
    }

    /**
     * Keys of up to 64 characters are used as they are. A longer key becomes the MD5 digest of its
     * UTF-8 bytes, read as a non-negative number and printed as lowercase hex without leading
     * zeros, so at most 32 characters.
     */
    private static String diskKey(String key) {
        if (key.length() <= MAX_DISK_KEY_LENGTH) {
            return key;
        }
        try {
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))).toString(16);
        } catch (Exception e) {
            // Failures here are unchecked and reach the caller of getBitmap or put.
            throw new IllegalStateException(e);
        }
    }

    /** @return the cached bitmap, or null when the key is not cached */
    public Bitmap getBitmap(String key) {
        if (diskCache == null) {
            return null;
        }
        // A null snapshot means no entry; try-with-resources closes both the snapshot and the
        // stream.
        try (DiskLruCache.Snapshot snapshot = diskCache.get(diskKey(key))) {
            if (snapshot == null) {
                return null;
            }
            try (InputStream in = snapshot.getInputStream(0)) {
                // decodeStream gives null when the stored bytes are not an image it can decode.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            Log.e(TAG, "could not read cached bitmap " + key, e);
            return null;
        }
    }

    /** Stores the bitmap under the key, replacing what was cached under it. */
    public void put(String key, Bitmap bitmap) {
        if (diskCache == null) {
            return;
        }
        DiskLruCache.Editor editor = null;
        try {
            editor = diskCache.edit(diskKey(key));
            if (editor == null) {
                // the key is being written by another thread
                return;
            }
            boolean written;
            try (OutputStream out = editor.newOutputStream(0)) {
                // compress reports false when it cannot write the bitmap in the given format.
                written = bitmap.compress(compressFormat, compressQuality, out);
            }
            // Only a fully written entry is committed, and flush writes the cache's journal. A
            // failed compress aborts, so no broken entry is kept under the key.
            if (written) {
                editor.commit();
                diskCache.flush();
            } else {
                editor.abort();
            }
        } catch (IOException e) {
            Log.e(TAG, "could not cache bitmap " + key, e);
            // After an IOException the open edit is aborted, so the key is not left locked for
            // later edits; an error while aborting is ignored.
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
        }
    }
}

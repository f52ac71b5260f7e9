package com.valraren.gamesdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Volley image cache kept on disk: each bitmap is a file in the app's cache folder, named by the
 * MD5 of its cache key. After each write the oldest files are removed until the folder fits in
 * the given size.
 */
public class DiskImageCache implements ImageLoader.ImageCache {

    private final File dir;
    private final int maxBytes;
    private final Bitmap.CompressFormat format;
    private final int quality;

    public DiskImageCache(Context context, String dirName, int maxBytes, Bitmap.CompressFormat format, int quality) {
        this.dir = new File(context.getCacheDir(), dirName);
        this.maxBytes = maxBytes;
        this.format = format;
        this.quality = quality;
        dir.mkdirs();
    }

    /**
     * get and put are synchronized, so within one cache their file reads, writes and trims never
     * overlap.
     */
    @Override
    public synchronized Bitmap getBitmap(String url) {
        File file = fileFor(url);
        if (!file.exists()) {
            return null;
        }
        // A file that won't decode gives null and stays on disk until trimmed.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) {
            // Touching the file on each hit makes trim remove the least recently read files first.
            file.setLastModified(System.currentTimeMillis());
        }
        return bitmap;
    }

    @Override
    public synchronized void putBitmap(String url, Bitmap bitmap) {
        File file = fileFor(url);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(format, quality, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // Removes a partly written file so a later get cannot decode truncated data. Trim is
            // skipped.
            file.delete();
            return;
        }
        trim();
    }

    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            // The total includes the file just written. If that file alone exceeds maxBytes, it is
            // removed too.
            total += f.length();
        }
        while (total > maxBytes) {
            File oldest = null;
            for (File f : files) {
                // files is a snapshot, so exists() skips entries deleted in earlier rounds.
                if (f.exists() && (oldest == null || f.lastModified() < oldest.lastModified())) {
                    oldest = f;
                }
            }
            // Stops once nothing is left to delete.
            if (oldest == null) {
                return;
            }
            total -= oldest.length();
            oldest.delete();
        }
    }

    private File fileFor(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(key.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : hash) {
                // Each name is 32 lower-case hex characters.
                name.append(String.format("%02x", b));
            }
            return new File(dir, name.toString());
        } catch (Exception e) {
            // This fallback name differs from the MD5 one, so an entry written under one scheme is
            // not found under the other.
            return new File(dir, String.valueOf(key.hashCode()));
        }
    }
}

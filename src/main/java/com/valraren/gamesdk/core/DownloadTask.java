package com.valraren.gamesdk.core;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.valraren.gamesdk.callback.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into the app's external cache folder (or its internal cache when there is no
 * external storage) and tells the listener the saved file's path, or that the download failed.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

    private static final String TAG = "DownloadTask";

    private final Activity activity;
    private DownloadListener listener;

    public DownloadTask(Activity activity) {
        this.activity = activity;
    }

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        File file = null;
        try {
            URL url = new URL(urls[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            File dir = activity.getExternalCacheDir();
            if (dir == null) {
                dir = activity.getCacheDir();
            }
            String name = new File(url.getPath()).getName();
            if (name.length() == 0) {
                name = "download.apk";
            }
            file = new File(dir, name);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return null;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Download failed: " + e.getMessage());
            if (file != null) {
                file.delete();
            }
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String filePath) {
        if (listener == null) {
            return;
        }
        if (filePath != null) {
            listener.onDownloadComplete(filePath);
        } else {
            listener.onDownloadError();
        }
    }
}

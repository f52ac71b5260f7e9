package com.valraren.gamesdk.callback;

public interface DownloadListener {
    void onDownloadComplete(String filePath);

    void onDownloadError();
}

// Part of the android-networking replacement (see AndroidNetworking).
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {

    /** totalSize is -1 when the server sends no length. */
    void onProgress(long bytesDownloaded, long totalSize);
}

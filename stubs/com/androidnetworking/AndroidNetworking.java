// Replacement for the android-networking library, which no registry serves: the file download
// that HomeActivity and SpeedTestActivity use, done with OkHttp.
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AndroidNetworking {

    public static DownloadRequest download(String url, String dirPath, String fileName) {
        return new DownloadRequest(url, new File(dirPath, fileName));
    }

    /**
     * Downloads off the main thread and calls its listeners back on the main thread.
     */
    public static class DownloadRequest {
        private final String url;
        private final File file;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private Object tag;
        private OkHttpClient okHttpClient;
        private DownloadProgressListener progressListener;

        DownloadRequest(String url, File file) {
            this.url = url;
            this.file = file;
        }

        public DownloadRequest setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        // OkHttp's dispatcher takes requests in order, so there is nothing to rank
        public DownloadRequest setPriority(Priority priority) {
            return this;
        }

        public DownloadRequest setOkHttpClient(OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
            return this;
        }

        public DownloadRequest build() {
            return this;
        }

        public DownloadRequest setDownloadProgressListener(DownloadProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        public void startDownload(final DownloadListener listener) {
            Request request = new Request.Builder().url(url).tag(tag).build();
            // With no setOkHttpClient call, okHttpClient is null and this line throws
            // NullPointerException, unlike the library, which falls back to its own client.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    fail(listener, new ANError(e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (ResponseBody body = response.body()) {
                        if (!response.isSuccessful()) {
                            fail(listener, new ANError("HTTP " + response.code()));
                            return;
                        }
                        final long total = body.contentLength();
                        long downloaded = 0;
                        byte[] buffer = new byte[8192];
                        // A missing dirPath makes FileOutputStream fail, which reaches onError,
                        // while the library creates the missing directories first.
                        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                            for (int read; (read = in.read(buffer)) != -1; ) {
                                out.write(buffer, 0, read);
                                downloaded += read;
                                final long bytesDownloaded = downloaded;
                                if (progressListener != null) {
                                    mainHandler.post(() -> progressListener.onProgress(bytesDownloaded, total));
                                }
                            }
                        }
                        mainHandler.post(listener::onDownloadComplete);
                    } catch (IOException e) {
                        fail(listener, new ANError(e));
                    }
                }
            });
        }

        private void fail(final DownloadListener listener, final ANError error) {
            mainHandler.post(() -> listener.onError(error));
        }
    }
}

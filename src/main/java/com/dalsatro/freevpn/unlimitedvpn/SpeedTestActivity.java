package com.dalsatro.freevpn.unlimitedvpn;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;

import java.io.File;
import java.util.Locale;

import okhttp3.OkHttpClient;

/** Times the download of the server list and shows the speed. */
public class SpeedTestActivity extends Activity {

    private static final String FILE_NAME = "speedTest.csv";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);
        final TextView speedTextView = findViewById(R.id.speedTextView);
        final File file = new File(getCacheDir(), FILE_NAME);
        final Stopwatch stopwatch = new Stopwatch();
        AndroidNetworking
                .download(HomeActivity.BASE_URL, getCacheDir().getPath(), FILE_NAME)
                .setOkHttpClient(new OkHttpClient())
                .build()
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // at least 1 ms, so that a tiny file does not divide by zero
                        long millis = Math.max(stopwatch.getElapsedTime(), 1);
                        double mbits = file.length() * 8 / 1000.0 / millis;
                        speedTextView.setText(String.format(Locale.US, "%.2f Mbit/s", mbits));
                        file.delete();
                    }

                    @Override
                    public void onError(ANError anError) {
                        speedTextView.setText(R.string.network_error);
                    }
                });
    }
}

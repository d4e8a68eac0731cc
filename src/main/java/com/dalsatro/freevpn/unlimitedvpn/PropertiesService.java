package com.dalsatro.freevpn.unlimitedvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PropertiesService {

    private static final String CONNECT_ON_START = "connectOnStart";
    private static final String DOWNLOADED = "downloaded";
    private static final String SHOW_RATING = "showRating";
    private static SharedPreferences preferences;

    static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static boolean getConnectOnStart() {
        return preferences.getBoolean(CONNECT_ON_START, false);
    }

    /** Bytes downloaded through the VPN. */
    public static long getDownloaded() {
        return preferences.getLong(DOWNLOADED, 0);
    }

    public static boolean getShowRating() {
        return preferences.getBoolean(SHOW_RATING, true);
    }

    public static void setShowRating(boolean showRating) {
        preferences.edit().putBoolean(SHOW_RATING, showRating).apply();
    }
}

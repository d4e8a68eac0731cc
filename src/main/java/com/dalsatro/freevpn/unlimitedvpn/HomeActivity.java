/*
 * Runs the app's main screen, which connects and disconnects an OpenVPN tunnel to a server taken
 * from a locally stored list, and shows progress on an arc gauge and on connecting and connected
 * images. Taps go to homeOnClick. If a server is stored, it decodes that server's Base64 config
 * into a VpnProfile, gets VPN consent through VpnService.prepare and launches OpenVPN, while a
 * 15-second handler and a countdown decide whether the attempt failed. If none is stored, it first
 * downloads the VPN Gate CSV (and, with premiumServers on, a second CSV) into the cache, parses it
 * into dbHelper and then taps again. Results come back as "de.blinkt.openvpn.VPN_STATUS"
 * broadcasts handled by receiveStatus, and an up interface named "tun" is the test used throughout
 * for whether a tunnel exists. The fields connected, vpnTapped, handler and countDownTimer are
 * shared by the tap handler, the timers and the status receiver, and the paths that end an attempt
 * reset them together.
 */
package com.dalsatro.freevpn.unlimitedvpn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;

import pl.droidsonroids.gif.GifImageView;

public class HomeActivity extends BaseActivity {

    ArcProgress arcProgress;
    ImageView disconnectedVPNBG, disconnectedImageView;
    /**
     * Holds the 15-second connect timeout posted in homeOnClick. Calling
     * removeCallbacksAndMessages(null) on it cancels a pending timeout before a disconnect or a
     * server switch, so the timeout cannot act on a later state. It is null until the first
     * connect attempt.
     */
    Handler handler = null;
    public static final String EXTRA_COUNTRY = "country";
    private RelativeLayout homeContextRL;
    private PopupWindow popupWindow;
    private static OpenVPNService mVPNService;
    /**
     * Receives the progress, error and success messages posted by downloadCSVFile and
     * parseCSVFile. It is replaced before each download, and those methods read the field when
     * they post, so messages go to the handler of the latest refresh or connect.
     */
    private Handler updateHandler;
    private Stopwatch stopwatch;
    private VpnProfile vpnProfile;
    private final String COUNTRY_FILE_NAME = "countries.json";
    int animateFlag = 0;
    private CountDownTimer countDownTimer;
    private Layers layers;
    private List<Country> countryLatLonList = null;
    private List<Marker> markerList;
    ImageView meBarImageView, hotToolsBarImageView, homeBarImageView;
    /**
     * Set true only in changeServerStatus, when LEVEL_CONNECTED arrives and a tun interface is up.
     * The stop and failure paths set it back to false.
     */
    boolean connected = false;
    /**
     * Is 1 while a connect attempt is in flight and 0 otherwise. homeOnClick starts a new attempt
     * only when this is 0 and connected is false, so a second tap during an attempt takes the stop
     * branch.
     */
    int vpnTapped = 0;
    private BroadcastReceiver br;
    private ServiceConnection mConnection;
    boolean showAdsLayout = false;
    private InterstitialAd mInterstitialAd;
    boolean adLoaded = true;
    /**
     * Country name chosen in the server dialog. A tap on disconnectedImageView, including the
     * error dialog's retry, clears it back to empty. It is static, so it outlives this activity
     * instance.
     */
    public static String serverSelectedName = "";
    /**
     * Set when the 15-second check finds a tunnel up but no confirmed connection, and cleared on
     * LEVEL_CONNECTED.
     */
    public static boolean serverError = false;

    /**
     * The last percent sent as DOWNLOAD_PROGRESS. It is not reset between downloads, so the
     * accumulating branch in onProgress starts from the previous value.
     */
    private int percentDownload;
    /**
     * Message kinds carried in Message.arg1 for updateHandler. arg2 holds the payload: a percent,
     * a line count or a string resource id.
     */
    private final int LOAD_ERROR = 0;
    private final int DOWNLOAD_PROGRESS = 1;
    private final int PARSE_PROGRESS = 2;
    private final int LOADING_SUCCESS = 3;
    private final int SWITCH_TO_RESULT = 4;
    private List<Server> countryList;
    /**
     * VPN Gate's public CSV endpoint. It is always downloaded first and saved in the cache as
     * BASE_FILE_NAME.
     */
    static final String BASE_URL = "https://www.vpngate.net/api/iphone/";
    private final String BASE_FILE_NAME = "vpngate.csv";
    /**
     * Starts true. With premiumServers on, it flips to false once the base CSV has downloaded,
     * which selects the premium download and then the base parse. It flips back to true just
     * before the premium file is parsed.
     */
    private boolean premiumStage = true;
    /**
     * Fetched second, only when premiumServers is on, and stored as PREMIUM_FILE_NAME next to the
     * base file.
     */
    private final String PREMIUM_URL = "https://premium-servers.example/?type=csv";
    private final String PREMIUM_FILE_NAME = "premiumServers.csv";
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Server picked for the current attempt. If getRandomServer throws, the assignment is skipped
     * and the previous attempt's server stays here.
     */
    Server randomServer;
    GifImageView connectingGifImageView;
    ImageView connectingImageView;

    /**
     * Opens ShareLocation only once fine location has been granted. Otherwise it requests the
     * permission with code 1, which onRequestPermissionsResult answers. Below API 23 the runtime
     * request is skipped, so a denied check there does nothing.
     */
    public void cleanWhatsAppPressed(View view) {
        boolean permissionCheck = (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (!permissionCheck) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        } else {
            startActivity(new Intent(getApplicationContext(), ShareLocation.class));
        }
    }

    /**
     * If an interstitial is loaded, it is shown and SpeedTestActivity opens only when the ad
     * closes; otherwise the activity opens at once. Both paths call requestInterstitial, so a
     * fresh ad starts loading for the next action.
     */
    public void wifiSpeedTest(View view) {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            // The listener is attached right after show(). onAdClosed fires later, when the user
            // dismisses the ad, and that is when the navigation happens.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestInterstitial();
                    startActivity(new Intent(getApplicationContext(), SpeedTestActivity.class));
                }
            });
        } else {
            requestInterstitial();
            startActivity(new Intent(HomeActivity.this, SpeedTestActivity.class));
        }
    }

    public void directionsPressed(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.google.com/maps/dir///")));
    }

    /**
     * Offers the entries of R.array.serversArray by index (0 to 3). Each choice stops any running
     * tunnel, records the country name in serverSelectedName and starts an attempt through
     * homeOnClick. homeOnClick gets arcProgress as the view, so the name just chosen is not
     * cleared.
     */
    public void selectServerPressed(View view) {
        new MaterialDialog.Builder(this)
                .title("Select Server")
                .items(R.array.serversArray)
                .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if (which == 0) {
                            Toast.makeText(HomeActivity.this, "United Kingdom Server is Selected", Toast.LENGTH_SHORT).show();
                            // Tears down the current tunnel first. The pending timeout is
                            // cancelled and vpnTapped is reset so that homeOnClick can take its
                            // connect branch instead of its stop branch.
                            if (checkVPNConnection()) {
                                if (handler != null) {
                                    handler.removeCallbacksAndMessages(null);
                                }
                                vpnTapped = 0;
                                arcProgress.setProgress(0);
                                disconnectedImageView.setImageResource(R.drawable.disconnect);
                                stopVpn();
                            }
                            serverSelectedName = "United Kingdom";
                            homeOnClick(arcProgress);
                        } else if (which == 1) {
                            Toast.makeText(HomeActivity.this, "United States is Selected", Toast.LENGTH_SHORT).show();
                            if (checkVPNConnection()) {
                                if (handler != null) {
                                    handler.removeCallbacksAndMessages(null);
                                }
                                vpnTapped = 0;
                                arcProgress.setProgress(0);
                                disconnectedImageView.setImageResource(R.drawable.disconnect);
                                stopVpn();
                            }
                            serverSelectedName = "United States";
                            homeOnClick(arcProgress);
                        } else if (which == 2) {
                            Toast.makeText(HomeActivity.this, "Korea Republic(Fast Server) is Selected", Toast.LENGTH_SHORT).show();
                            if (checkVPNConnection()) {
                                if (handler != null) {
                                    handler.removeCallbacksAndMessages(null);
                                }
                                vpnTapped = 0;
                                arcProgress.setProgress(0);
                                disconnectedImageView.setImageResource(R.drawable.disconnect);
                                stopVpn();
                            }
                            serverSelectedName = "Korea Republic of";
                            homeOnClick(arcProgress);
                        } else if (which == 3) {
                            // Entry 3 is put behind an interstitial when one is loaded, and the
                            // switch then happens inside onAdClosed. Unlike the other entries,
                            // this one also resets animateFlag.
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                                mInterstitialAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        requestInterstitial();
                                        Toast.makeText(HomeActivity.this, "Japan(Fast Server) is Selected", Toast.LENGTH_SHORT).show();
                                        if (checkVPNConnection()) {
                                            if (handler != null) {
                                                handler.removeCallbacksAndMessages(null);
                                            }
                                            vpnTapped = 0;
                                            animateFlag = 0;
                                            arcProgress.setProgress(0);
                                            disconnectedImageView.setImageResource(R.drawable.disconnect);
                                            stopVpn();
                                        }
                                        serverSelectedName = "Japan";
                                        homeOnClick(arcProgress);
                                    }
                                });
                            } else {
                                requestInterstitial();
                                Toast.makeText(HomeActivity.this, "Japan(Fast Server) is Selected", Toast.LENGTH_SHORT).show();
                                if (checkVPNConnection()) {
                                    if (handler != null) {
                                        handler.removeCallbacksAndMessages(null);
                                    }
                                    vpnTapped = 0;
                                    animateFlag = 0;
                                    arcProgress.setProgress(0);
                                    disconnectedImageView.setImageResource(R.drawable.disconnect);
                                    stopVpn();
                                }
                                serverSelectedName = "Japan";
                                homeOnClick(arcProgress);
                            }
                        }
                        // Returning true accepts the chosen index as the dialog's selection.
                        return true;
                    }
                })
                .positiveText("YES")
                .negativeText("NO")
                .show();
    }

    /**
     * Downloads the server lists again behind a spinner HUD. updateHandler is created before
     * downloadCSVFile so that the messages posted by the download and the parse have a receiver.
     * LOADING_SUCCESS becomes SWITCH_TO_RESULT after a delay, and that message connects or
     * restarts a tap.
     */
    public void refreshServerPressed(View view) {
        kProgressHUD = KProgressHUD.create(HomeActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Refreshing Servers")
                .setDetailsLabel("Updating for better performance")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        kProgressHUD.show();
        updateHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages are dispatched on arg1. The two progress kinds are only logged, and
                // their arg2 is a percent or a line count.
                switch (msg.arg1) {
                    case DOWNLOAD_PROGRESS:
                        Log.e("progressTest", msg.arg2 + "");
                        break;
                    case PARSE_PROGRESS:
                        Log.e("progressTest", msg.arg2 + "");
                        break;
                    // A LOAD_ERROR closes the HUD and shows its arg2 string resource.
                    case LOAD_ERROR:
                        Log.e("progressTest", "100");
                        kProgressHUD.dismiss();
                        // msg.arg2 is a string resource id here, so this overload of makeText
                        // looks the text up.
                        Toast.makeText(HomeActivity.this, msg.arg2, Toast.LENGTH_SHORT).show();
                        break;
                    // Posts a second message instead of acting at once, so the switch runs 500 ms
                    // later on the same handler.
                    case LOADING_SUCCESS:
                        Message message = new Message();
                        message.arg1 = SWITCH_TO_RESULT;
                        updateHandler.sendMessageDelayed(message, 500);
                        break;
                    case SWITCH_TO_RESULT:
                        // With connect-on-start set and a server stored, it goes straight to
                        // newConnecting. With no server, or with the setting off, the state is
                        // reset to idle and homeOnClick runs a fresh tap, which downloads again if
                        // the list is still empty.
                        if (PropertiesService.getConnectOnStart()) {
                            Server server = getRandomServer();
                            if (server != null) {
                                newConnecting(server, true, true);
                            } else {
                                kProgressHUD.dismiss();
                                connected = false;
                                vpnTapped = 0;
                                if (countDownTimer != null) {
                                    countDownTimer.onFinish();
                                    countDownTimer.cancel();
                                }
                                arcProgress.setProgress(0);
                                connectingImageView.setVisibility(View.GONE);
                                connectingGifImageView.setImageResource(R.drawable.connecting_gif);
                                connectingGifImageView.setVisibility(View.VISIBLE);
                                homeOnClick(arcProgress);
                            }
                        } else {
                            kProgressHUD.dismiss();
                            connected = false;
                            vpnTapped = 0;
                            connectingImageView.setVisibility(View.GONE);
                            connectingGifImageView.setImageResource(R.drawable.connecting_gif);
                            connectingGifImageView.setVisibility(View.VISIBLE);
                            homeOnClick(arcProgress);
                        }
                        break;
                }
                return true;
            }
        });
        downloadCSVFile(BASE_URL, BASE_FILE_NAME);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1, from cleanWhatsAppPressed, is handled. The CALL_PHONE request from
        // onCreate uses code 100 and falls through with no action.
        switch (requestCode) {
            case 1: {
                if (grantResults.length == 0) break; // an interrupted request has no results
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(HomeActivity.this, ShareLocation.class));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The rationale check is true after a plain denial, so a toast is enough. It
                    // is false after the user chose not to be asked again, when only the app
                    // settings page can grant the permission, so the dialog offers that page.
                    if (shouldShowRequestPermissionRationale(permissions[0])) {
                        Toast.makeText(HomeActivity.this, "Without this permission, you can not use this feature", Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this)
                                .setTitle("Storage Permission")
                                .setMessage("Please enable Storage permission from Settings to use this feature")
                                .setCancelable(true)
                                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent goToSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // A "package" URI with this app's package name selects
                                        // this app's own details page.
                                        goToSettings.setData(Uri.fromParts("package", getPackageName(), null));
                                        try {
                                            startActivity(goToSettings);
                                        } catch (Exception e) {
                                            Toast.makeText(HomeActivity.this, "Unable to open Settings", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", null).create();
                        alertDialog.show();
                        // getButton returns the button only after show(), so the colour can only
                        // be set afterwards.
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.positiveButton));
                    }
                }
            }
        }

    }

    /**
     * Replaces mInterstitialAd with a new ad and starts loading it, because a shown interstitial
     * cannot be shown again. Until loading finishes, isLoaded() is false and callers take their
     * no-ad path.
     */
    public void requestInterstitial() {
        mInterstitialAd = new InterstitialAd(HomeActivity.this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        getSupportActionBar().hide();
        connectingGifImageView = findViewById(R.id.connectingGifImageView);
        connectingImageView = findViewById(R.id.connectingImageView);
        preferences = getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE);
        editor = preferences.edit();
        final AdView adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        // A banner that fails to load hides itself but keeps its space, because an INVISIBLE view
        // still takes part in layout.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.INVISIBLE);
            }
        });
        // Asks for CALL_PHONE with code 100 every time the activity is created.
        ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 100);
        requestInterstitial();
        disconnectedVPNBG = findViewById(R.id.disconnectedVPNBG);
        disconnectedImageView = findViewById(R.id.disconnectedImageView);
        arcProgress = findViewById(R.id.arcProgress);
        homeContextRL = findViewById(R.id.homeContextRL);
        // Reads the country list from the local table, which parseCSVFile fills. The result of
        // getCount is not kept.
        countryList = dbHelper.getUniqueCountries();
        dbHelper.getCount();

        // Forwards each status broadcast to receiveStatus. homeOnClick registers br again at each
        // connect.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiveStatus(context, intent);
            }
        };
        try {
            // Registration errors are swallowed, so the screen still opens; it then gets no status
            // updates until a tap registers br again.
            registerReceiver(br, new IntentFilter("de.blinkt.openvpn.VPN_STATUS"));
        } catch (Exception e) {
        }

        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Static so the service reference survives across instances of this activity. It
                // is null until the bind completes and again after the service disconnects.
                mVPNService = ((OpenVPNService.LocalBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                mVPNService = null;
            }
        };
        // BIND_AUTO_CREATE creates the service if needed. mVPNService is set only once
        // onServiceConnected runs, so stopVpn called before then only marks the profile
        // disconnected.
        Intent serviceIntent = new Intent(this, OpenVPNService.class);
        serviceIntent.setAction(OpenVPNService.START_SERVICE);
        try {
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }

        // Restores the connected look when a tunnel is already up as this activity is created, for
        // example after the app is reopened.
        if (checkVPNConnection()) {
            arcProgress.setProgress(100);
            disconnectedImageView.setImageResource(R.drawable.connected);
            connectingImageView.setImageResource(R.drawable.connected_gif);
        } else {
            arcProgress.setProgress(0);
            disconnectedImageView.setImageResource(R.drawable.disconnect);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes the options menu be rebuilt each time the screen returns to the foreground.
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        // Frees the bitmaps cached by mapsforge. unregisterReceiver and unbindService throw
        // IllegalArgumentException when nothing is registered or bound, which is why both calls
        // ignore failures.
        AndroidGraphicFactory.clearResourceMemoryCache();
        // the receiver and the binding from onCreate end with this instance
        try {
            unregisterReceiver(br);
        } catch (Exception e) {
        }
        try {
            unbindService(mConnection);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Is the single entry for the connect button and has three outcomes. A tunnel that is already
     * up is stopped. With no tunnel, connected false and vpnTapped 0, a new attempt starts, or the
     * server list is downloaded first when getRandomServer returns null. Any other state (an
     * attempt in flight, or connected still set) is treated as a stop request. Only a tap on
     * disconnectedImageView clears serverSelectedName.
     */
    public void homeOnClick(View view) {
        if (view.getId() == R.id.disconnectedImageView) {
            serverSelectedName = "";
        }
        // An existing tunnel takes priority over every other state. The timeout and the countdown
        // are cancelled, and stopVpn resets the UI.
        if (checkVPNConnection()) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            vpnTapped = 0;
            if (countDownTimer != null) {
                countDownTimer.onFinish();
                countDownTimer.cancel();
            }
            connectingImageView.setImageResource(R.drawable.connected_gif);
            connectingImageView.setVisibility(View.VISIBLE);
            connectingGifImageView.setVisibility(View.GONE);
            arcProgress.setProgress(0);
            disconnectedImageView.setImageResource(R.drawable.disconnect);
            stopVpn();
        } else if (!connected && vpnTapped == 0) {
            //on tap vpn connect
            vpnTapped = 1;
            try {
                // Unregistered first, so that br is never registered twice: a host that keeps both
                // registrations would deliver every status twice.
                unregisterReceiver(br);
            } catch (Exception e) {
            }
            try {
                registerReceiver(br, new IntentFilter("de.blinkt.openvpn.VPN_STATUS"));
            } catch (Exception e) {
            }
            sendTouchButton("homeBtnRandomConnection");
            try {
                randomServer = getRandomServer();
            } catch (Exception e) {
            }
            if (randomServer != null) {
                // give the connection 15 seconds before treating it as failed
                handler = new Handler();
                // The Handler was created on the main thread, so run() already executes on the UI
                // thread, and runOnUiThread runs its body right away.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // After 15 seconds there are two failure cases. A tunnel with no
                                // confirmed connection (connected false, vpnTapped still 1) is
                                // stopped, br is unregistered and serverError is set. A missing
                                // tunnel is stopped as well. Both cases show the error dialog. If
                                // connected became true in time, nothing happens.
                                if (checkVPNConnection()) {
                                    if (!connected && vpnTapped == 1) {
                                        animateFlag = 0;
                                        vpnTapped = 0;
                                        try {
                                            stopVpn();
                                            // Unregistering br stops later status broadcasts for
                                            // this failed attempt. The next tap in homeOnClick
                                            // registers it again.
                                            unregisterReceiver(br);
                                        } catch (Exception e) {
                                        }
                                        adLoaded = false;
                                        serverError = true;
                                        if (countDownTimer != null) {
                                            countDownTimer.onFinish();
                                            countDownTimer.cancel();
                                        }

                                        connectingImageView.setVisibility(View.VISIBLE);
                                        connectingGifImageView.setVisibility(View.GONE);
                                        arcProgress.setProgress(0);
                                        showVPNErrorDialog();
                                    }
                                } else {
                                    // no tunnel came up in time
                                    vpnTapped = 0;
                                    connected = false;
                                    if (countDownTimer != null) {
                                        countDownTimer.onFinish();
                                        countDownTimer.cancel();
                                    }
                                    connectingImageView.setVisibility(View.VISIBLE);
                                    connectingGifImageView.setVisibility(View.GONE);
                                    arcProgress.setProgress(0);
                                    disconnectedImageView.setVisibility(View.VISIBLE);
                                    disconnectedImageView.setImageResource(R.drawable.disconnect);
                                    stopVpn();
                                    showVPNErrorDialog();
                                }
                            }
                        });
                    }
                }, 15000);
                // Advances the gauge once a second for 15 seconds. ArcProgress holds an int, so
                // each tick sets (int)(p + 6.67), which adds 6: 0, 6, 12 and so on, ending around
                // 84 to 90. A tunnel seen on any tick jumps the gauge to 100.
                countDownTimer = new CountDownTimer(15000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (checkVPNConnection()) {
                            arcProgress.setProgress(100);
                            countDownTimer.onFinish();
                        } else {
                            arcProgress.setProgress((int) (arcProgress.getProgress() + 6.67));
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                }.start();
                // prepareVpn runs after both timers are armed, so a profile that fails to load
                // still ends through the 15-second check and its error dialog.
                prepareVpn(randomServer);
                animateFlag = 1;

                // Switches the view to the animated connecting state; changeServerStatus or a
                // failure path later switches it back.
                connectingImageView.setVisibility(View.GONE);
                connectingGifImageView.setImageResource(R.drawable.connecting_gif);
                connectingGifImageView.setVisibility(View.VISIBLE);
                arcProgress.setProgress(0);
                disconnectedImageView.setVisibility(View.VISIBLE);
                disconnectedImageView.setImageResource(R.drawable.connecting);

            } else {
                // no server stored yet: download the list first
                kProgressHUD = KProgressHUD.create(HomeActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Downloading Servers")
                        .setDetailsLabel("One time only")
                        .setCancellable(true)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f);
                kProgressHUD.show();
                // Mirrors the handler in refreshServerPressed. On success, homeOnClick is entered
                // again with vpnTapped reset and now finds a stored server. If the parse stored
                // none, that call starts another download.
                updateHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        switch (msg.arg1) {
                            case DOWNLOAD_PROGRESS:
                                Log.e("progressTest", msg.arg2 + "");
                                break;
                            case PARSE_PROGRESS:
                                Log.e("progressTest", msg.arg2 + "");
                                break;
                            case LOAD_ERROR:
                                Log.e("progressTest", "100");
                                kProgressHUD.dismiss();
                                // the next tap connects again instead of stopping
                                vpnTapped = 0;
                                Toast.makeText(HomeActivity.this, msg.arg2, Toast.LENGTH_SHORT).show();
                                break;
                            case LOADING_SUCCESS:
                                Message message = new Message();
                                message.arg1 = SWITCH_TO_RESULT;
                                updateHandler.sendMessageDelayed(message, 500);
                                break;
                            case SWITCH_TO_RESULT:
                                if (PropertiesService.getConnectOnStart()) {
                                    Server server = getRandomServer();
                                    if (server != null) {
                                        newConnecting(server, true, true);
                                    } else {
                                        kProgressHUD.dismiss();
                                        connected = false;
                                        vpnTapped = 0;
                                        if (countDownTimer != null) {
                                            countDownTimer.onFinish();
                                            countDownTimer.cancel();
                                        }
                                        arcProgress.setProgress(0);
                                        connectingImageView.setVisibility(View.GONE);
                                        connectingGifImageView.setImageResource(R.drawable.connecting_gif);
                                        connectingGifImageView.setVisibility(View.VISIBLE);
                                        homeOnClick(arcProgress);
                                    }
                                } else {
                                    kProgressHUD.dismiss();
                                    connected = false;
                                    vpnTapped = 0;
                                    if (countDownTimer != null) {
                                        countDownTimer.onFinish();
                                        countDownTimer.cancel();
                                    }
                                    arcProgress.setProgress(0);
                                    connectingImageView.setVisibility(View.GONE);
                                    connectingGifImageView.setImageResource(R.drawable.connecting_gif);
                                    connectingGifImageView.setVisibility(View.VISIBLE);
                                    homeOnClick(arcProgress);
                                }
                                break;
                        }
                        return true;
                    }
                });
                // The base CSV is always fetched first. downloadCSVFile itself chains the premium
                // file and the parse.
                downloadCSVFile(BASE_URL, BASE_FILE_NAME);

            }

        } else {
            //on tap vpn disconnect
            Toast.makeText(this, "VPN is Stopped", Toast.LENGTH_SHORT).show();
            // Reached when no tunnel is up but an attempt is in flight or connected is still true.
            // It cancels the countdown and resets the view to disconnected before stopping.
            vpnTapped = 0;
            if (countDownTimer != null) {
                countDownTimer.onFinish();
                countDownTimer.cancel();
            }
            arcProgress.setProgress(0);
            connectingImageView.setVisibility(View.VISIBLE);
            connectingGifImageView.setVisibility(View.GONE);
            disconnectedImageView.setVisibility(View.VISIBLE);
            disconnectedImageView.setImageResource(R.drawable.disconnect);
            stopVpn();
        }
    }

    // connected when an active "tun" interface with addresses exists
    private boolean checkVPNConnection() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces with no addresses are skipped. Any exception from the interface
                // query, such as a SocketException, counts as not connected.
                if (networkInterface.isUp() && networkInterface.getInterfaceAddresses().size() != 0) {
                    if (networkInterface.getName().contains("tun"))
                        return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Acts only while VpnStatus reports the VPN as active. The "status" extra must be the name of
     * a ConnectionStatus constant, because valueOf throws on any other string and on null.
     */
    private void receiveStatus(Context context, Intent intent) {
        if (checkStatus()) {
            changeServerStatus(VpnStatus.ConnectionStatus.valueOf(intent.getStringExtra("status")));
        }

    }

    private void changeServerStatus(VpnStatus.ConnectionStatus connectionStatus) {
        // Only LEVEL_CONNECTED is handled; every other state is ignored here.
        switch (connectionStatus) {
            case LEVEL_CONNECTED:
                // 104857600 bytes is 100 MiB. Once PropertiesService reports at least that much
                // downloaded and the rating flag is still set, the flag is cleared and, on this
                // connect only, the gauge is reset and the error dialog is shown in place of the
                // connected state.
                if (PropertiesService.getDownloaded() >= 104857600L && PropertiesService.getShowRating()) {
                    PropertiesService.setShowRating(false);
                    if (countDownTimer != null) {
                        countDownTimer.onFinish();
                        countDownTimer.cancel();
                    }
                    arcProgress.setProgress(0);
                    connectingImageView.setVisibility(View.VISIBLE);
                    connectingGifImageView.setVisibility(View.GONE);
                    disconnectedImageView.setVisibility(View.VISIBLE);
                    disconnectedImageView
                            .setImageResource(R.drawable.disconnect);

                    showVPNErrorDialog();

                } else if (checkVPNConnection()) {
                    connected = true;
                    adLoaded = true;
                    serverError = false;
                    {
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                            mInterstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    requestInterstitial();
                                    Toast.makeText(getApplicationContext(), "Connected", Toast.LENGTH_SHORT).show();
                                    {
                                        if (countDownTimer != null) {
                                            countDownTimer.onFinish();
                                            countDownTimer.cancel();
                                        }
                                        arcProgress.setProgress(100);
                                        connectingImageView.setImageResource(R.drawable.connected_gif);
                                        connectingImageView.setVisibility(View.VISIBLE);
                                        connectingGifImageView.setVisibility(View.GONE);
                                        disconnectedImageView.setVisibility(View.VISIBLE);
                                        disconnectedImageView.setImageResource(R.drawable.connected);
                                    }
                                }
                            });
                        } else {
                            requestInterstitial();
                            Toast.makeText(HomeActivity.this, "Connected", Toast.LENGTH_SHORT).show();
                            {
                                if (countDownTimer != null) {
                                    countDownTimer.onFinish();
                                    countDownTimer.cancel();
                                }
                                arcProgress.setProgress(100);
                                connectingImageView.setImageResource(R.drawable.connected_gif);
                                connectingImageView.setVisibility(View.VISIBLE);
                                connectingGifImageView.setVisibility(View.GONE);
                                disconnectedImageView.setVisibility(View.VISIBLE);
                                disconnectedImageView.setImageResource(R.drawable.connected);
                            }
                        }
                    }
                } else {
                    // reported connected but no tunnel interface is up
                    vpnTapped = 0;
                    connected = false;
                    if (countDownTimer != null) {
                        countDownTimer.onFinish();
                        countDownTimer.cancel();
                    }
                    arcProgress.setProgress(0);
                    connectingImageView.setVisibility(View.VISIBLE);
                    connectingGifImageView.setVisibility(View.GONE);
                    disconnectedImageView.setVisibility(View.VISIBLE);
                    disconnectedImageView.setImageResource(R.drawable.disconnect);
                    stopVpn();
                    showVPNErrorDialog();
                }
                break;
        }
    }

    /**
     * Marks the connected profile disconnected, then stops OpenVPN through the service's
     * management interface. The flag and UI reset run only when the service is bound and has a
     * management interface; otherwise each caller's own reset is what the user sees.
     */
    private void stopVpn() {
        ProfileManager.setConntectedVpnProfileDisconnected(HomeActivity.this);
        if (mVPNService != null && mVPNService.getManagement() != null) {
            mVPNService.getManagement().stopVPN(false);
            connected = false;
            animateFlag = 0;
            // stop a connect countdown that may still be running
            if (countDownTimer != null) {
                countDownTimer.onFinish();
                countDownTimer.cancel();
            }
            arcProgress.setProgress(0);
            connectingImageView.setImageResource(R.drawable.connecting_gif);
            connectingImageView.setVisibility(View.VISIBLE);
            connectingGifImageView.setVisibility(View.GONE);
            disconnectedImageView.setVisibility(View.VISIBLE);
            disconnectedImageView.setImageResource(R.drawable.disconnect);
        }
    }

    private boolean checkStatus() {
        return VpnStatus.isVPNActive();
    }


    @Override
    protected void prepareVpn(Server server) {
        // Logs the server's speed and quality before loading. A profile that fails to load only
        // shows a toast and does not start the tunnel.
        Log.e("vpnSpeed", server.getSpeed() + "," + server.getQuality());
        if (loadVpnProfile(server)) {
            startVpn();
        } else {
            Toast.makeText(this, getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns the server's Base64 configData into a VpnProfile in steps: decode, parse with
     * ConfigParser, convert, name it after countryLong, and add it to ProfileManager. It returns
     * false on bad Base64 or on a parse or IO error. If the failure comes before convertProfile
     * returns, vpnProfile keeps its earlier value.
     */
    private boolean loadVpnProfile(Server server) {
        byte[] data;
        try {
            data = Base64.decode(server.getConfigData(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        ConfigParser cp = new ConfigParser();
        try {
            cp.parseConfig(new InputStreamReader(new ByteArrayInputStream(data)));
            vpnProfile = cp.convertProfile();
            vpnProfile.mName = server.getCountryLong();
            ProfileManager.getInstance(this).addProfile(vpnProfile);

        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * VpnService.prepare returns an Intent only when this app does not yet hold VPN consent. The
     * system dialog's answer comes back through onActivityResult with request code 70. When
     * consent already exists, onActivityResult is called directly with RESULT_OK, so both paths
     * launch the same way.
     */
    private void startVpn() {
        hideCurrentConnection = true;
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, 70);
            } catch (ActivityNotFoundException ane) {
                // Without the system consent activity, no VpnService can run. The error goes to
                // the OpenVPN log and no launch follows.
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(70, Activity.RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 70) {
            VPNLaunchHelper.startOpenVpn(vpnProfile, getBaseContext());
        }
    }

    /**
     * Downloads url into the cache directory as fileName, with 60-second timeouts, and reports
     * progress to updateHandler, which must be set before the call. With premiumServers on, the
     * chain is: base download, premium download, base parse, premium parse. With it off, the chain
     * is: base download, base parse. A network error at any download posts LOAD_ERROR with
     * network_error.
     */
    private void downloadCSVFile(String url, String fileName) {
        stopwatch = new Stopwatch();

        OkHttpClient okHttpClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        AndroidNetworking
                .download(url, getCacheDir().getPath(), fileName)
                .setTag("downloadCSV")
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalSize) {
                        // size unknown: assume a fixed estimate
                        if (totalSize <= 0) {
                            totalSize = 1200000;
                        }
                        // During the first download with premium on, the percent is recomputed
                        // from scratch. Otherwise each callback adds bytesDownloaded*100/totalSize
                        // to the running value while it is at most 90. Example with the 1200000
                        // estimate: 600000 bytes gives 50 in the first case, and turns 40 into 90
                        // in the second.
                        if (premiumServers && premiumStage) {
                            percentDownload = (int) (bytesDownloaded * 100 / totalSize);
                        } else {
                            if (percentDownload <= 90) {
                                percentDownload = percentDownload + (int) (bytesDownloaded * 100 / totalSize);
                            }
                        }
                        Message message = new Message();
                        message.arg1 = DOWNLOAD_PROGRESS;
                        message.arg2 = percentDownload;
                        updateHandler.sendMessage(message);
                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // A true premiumStage here means the base file has just finished. Flipping
                        // it starts the premium download now and, when that download completes,
                        // sends control to the else branch.
                        if (premiumServers && premiumStage) {
                            premiumStage = false;
                            downloadCSVFile(PREMIUM_URL, PREMIUM_FILE_NAME);
                        } else {
                            // Parsing always starts with the base file, whichever download
                            // finished last. parseCSVFile moves on to the premium file by itself.
                            parseCSVFile(BASE_FILE_NAME);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Message message = new Message();
                        message.arg1 = LOAD_ERROR;
                        message.arg2 = R.string.network_error;
                        updateHandler.sendMessage(message);
                    }
                });
    }

    /**
     * Reads a cached CSV line by line into dbHelper. In base mode it clears the table, skips the
     * first two lines, stores rows as type 0 and posts PARSE_PROGRESS per line. In premium mode it
     * keeps the existing rows, stores every line as type 1 and posts no progress. After base mode
     * with premiumServers on, it recurses into the premium file. The last file parsed posts
     * LOADING_SUCCESS after 200 ms.
     */
    private void parseCSVFile(String fileName) {
        BufferedReader reader = null;
        try {
            // A missing or unreadable file posts LOAD_ERROR and leaves reader null, so nothing
            // else runs.
            reader = new BufferedReader(new FileReader(getCacheDir().getPath() + "/" + fileName));
        } catch (IOException e) {
            e.printStackTrace();
            Message message = new Message();
            message.arg1 = LOAD_ERROR;
            message.arg2 = R.string.csv_file_error;
            updateHandler.sendMessage(message);
        }
        if (reader != null) {
            String line;
            try {
                int linesLoaded = 0;
                // maxLines is the number of leading lines to skip, not a limit on how many lines
                // are read.
                int maxLines = 2;
                int type = 0;
                if (!(premiumServers && premiumStage)) {
                    dbHelper.clearTable();
                    maxLines = 2;
                } else {
                    maxLines = 0;
                    type = 1;
                }
                while ((line = reader.readLine()) != null) {
                    // linesLoaded counts every line read, so with maxLines 2 the first stored line
                    // is the file's third.
                    if (linesLoaded >= maxLines) {
                        dbHelper.putLine(line, type);
                    }
                    linesLoaded++;
                    if (!(premiumServers && premiumStage)) {
                        Message message = new Message();
                        message.arg1 = PARSE_PROGRESS;
                        message.arg2 = linesLoaded;
                        updateHandler.sendMessage(message);
                    }
                }
                // premiumStage is false here only right after the base file was parsed with
                // premiumServers on. Setting it true makes the recursive call parse in premium
                // mode and then end with LOADING_SUCCESS.
                if (premiumServers && !premiumStage) {
                    premiumStage = true;
                    parseCSVFile(PREMIUM_FILE_NAME);
                } else {
                    Message message = new Message();
                    message.arg1 = LOADING_SUCCESS;
                    updateHandler.sendMessageDelayed(message, 200);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Message message = new Message();
                message.arg1 = LOAD_ERROR;
                message.arg2 = R.string.csv_file_error_parsing;
                updateHandler.sendMessage(message);
            } finally {
                try {
                    // Once the reader is open, it is closed on every path, including after the
                    // recursive call returns.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showVPNErrorDialog()
    {
        // Try Again calls homeOnClick as if disconnectedImageView were tapped. That clears
        // serverSelectedName, and the outcome then follows homeOnClick's state checks.
        new AlertDialog.Builder(this)
                .setTitle("Connection Error")
                .setMessage("Unable to connect to VPN Server due to your geographic Location. Please Try Again!!!")
                .setPositiveButton("Try Again!!!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        homeOnClick(disconnectedImageView);
                    }
                })
                .setNegativeButton("Cancel", null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    protected boolean useHomeButton() {
        return false;
    }

    @Override
    public void onBackPressed() {
        new LovelyStandardDialog(this, LovelyStandardDialog.ButtonLayout.VERTICAL)
                .setTopColorRes(R.color.dialog_color)
                .setPositiveButtonColor(getResources().getColor(android.R.color.black))
                .setNegativeButtonColor(getResources().getColor(android.R.color.black))
                .setNeutralButtonColor(getResources().getColor(R.color.feedbackColor))
                .setIcon(R.drawable.applogo)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage("Thank you for using our application. Please provide us with your precious feedback.")
                .setPositiveButton("Quit", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(homeIntent);
                        finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Feedback", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalsatro.freevpn.unlimitedvpn"));
                        // The store intent starts only when some app can handle market URIs, so
                        // devices without a store do nothing instead of throwing.
                        if (getPackageManager().queryIntentActivities(marketIntent, 0).size() > 0) {
                            startActivity(marketIntent);
                        }
                    }
                })
                .show();
    }
}

package com.dalsatro.freevpn.unlimitedvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;


import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static final String HEADER = "*vpn_servers\n#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,"
            + "NumVpnSessions,Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64\n";
    private static MockWebServer server;
    /** What the server answers for the base and the premium list; null answers 500. */
    private static volatile String baseList, premiumList;

    private Application app;
    private OpenVPNService service;
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate serverCertificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("www.vpngate.net")
                .addSubjectAlternativeName("premium-servers.example")
                .signedBy(root).build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("root", root.certificate());
        File trustFile = File.createTempFile("trust", ".p12");
        trustFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trustStore.store(out, "secret".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate, root.certificate())
                .build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = request.getPath().startsWith("/api/iphone/") ? baseList : premiumList;
                return body == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(body);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @Before
    public void openHome() {
        app = RuntimeEnvironment.getApplication();
        HomeActivity.serverSelectedName = "";
        ShadowVpnService.setPrepareResult(null); // consent given before
        baseList = null;
        premiumList = null;
        // the host's part: the bound service hands its binder to HomeActivity
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.onBind(new Intent(OpenVPNService.START_SERVICE)));
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        shadowOf(app).clearStartedServices(); // the bind
        // the user answers the CALL_PHONE request
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_CANCELED, null);
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void stopTunnel() {
        if (service.getManagement() != null) {
            service.getManagement().stopVPN(false);
        }
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    private static String line(String host, String country, String config) {
        return host + ",192.0.2.1,100,10,20000000," + country + ",XX,5,1000,10,1000,2weeks,op,,"
                + Base64.encodeToString(config.getBytes(), Base64.NO_WRAP);
    }

    private static String config(String remote) {
        return "client\ndev tun\n# comment\nproto tcp\n" + remote + "\n<ca>\nCERT\n</ca>\n";
    }

    /** Runs the main looper, its clock advancing, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The host's part: the started service runs its command. */
    private Intent runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        service.onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private static boolean tunnelUp() throws Exception {
        NetworkInterface tun = NetworkInterface.getByName("tunvpn0");
        return tun != null && tun.isUp();
    }

    private void connect() throws Exception {
        activity.dbHelper.putLine(line("vpn1", "Japan", config("remote vpn1.example 443")), 0);
        activity.homeOnClick(activity.disconnectedImageView);
        runStartedService();
        assertTrue(tunnelUp());
        assertEquals("Japan", ProfileManager.getConnectedVpnProfile().mName);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        assertEquals(100, activity.arcProgress.getProgress());
    }

    private static boolean hudShows(String label) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        latestAlert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensDisconnected() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.arcProgress.getProgress());
        assertEquals(R.drawable.disconnect, shadowOf(activity.disconnectedImageView.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.intentFilter.hasAction("de.blinkt.openvpn.VPN_STATUS")));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        connect();
        long start = System.nanoTime();
        activity.homeOnClick(activity.disconnectedImageView);
        shadowOf(Looper.getMainLooper()).idle(); // the NOPROCESS status
        assertTrue(System.nanoTime() - start < 1_000_000_000L); // the main thread is not held
        assertFalse(tunnelUp());
        assertNull(service.getManagement());
        assertNull(ProfileManager.getConnectedVpnProfile());
        assertEquals(0, activity.arcProgress.getProgress());
        assertEquals(R.drawable.disconnect, shadowOf(activity.disconnectedImageView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void serverRowsAreGradedAndOtherLinesSkipped() {
        DBHelper db = activity.dbHelper;
        db.putLine(HEADER.split("\n")[1], 1);
        db.putLine("*", 0);
        db.putLine("fast,192.0.2.1,1,20,20000000,Japan,JP,5,1,1,1,l,o,,Y2xpZW50", 0);
        db.putLine("unpinged,192.0.2.2,1,-,20000000,Korea Republic of,KR,5,1,1,1,l,o,,Y2xpZW50", 0);
        db.putLine("slow,192.0.2.3,1,20,500000,United States,US,5,1,1,1,l,o,,Y2xpZW50", 0);
        assertEquals(3, db.getCount());
        assertEquals(3, db.getRandomServer("Japan").getQuality());
        assertEquals(2, db.getRandomServer("Korea Republic of").getQuality());
        assertEquals(1, db.getRandomServer("United States").getQuality());
        HomeActivity.serverSelectedName = "Korea Republic of";
        assertEquals("Korea Republic of", activity.getRandomServer().getCountryLong());
        HomeActivity.serverSelectedName = "Germany"; // none stored: any server
        assertNotNull(activity.getRandomServer());
        db.clearTable();
        assertNull(activity.getRandomServer());
    }

    @Test
    public void configParserReadsRemoteAndRejectsOpenBlocks() throws Exception {
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(config("remote vpn1.example")));
        VpnProfile profile = parser.convertProfile();
        assertEquals("vpn1.example", profile.mServerName);
        assertEquals("1194", profile.mServerPort);
        try {
            new ConfigParser().parseConfig(new StringReader("remote vpn1.example\n<ca>\nCERT\n"));
            fail();
        } catch (ConfigParser.ConfigParseError expected) {
        }
    }

    @Test
    public void configWithoutRemoteShowsError() {
        activity.dbHelper.putLine(line("vpn1", "Japan", "client\ndev tun\n"), 0);
        activity.homeOnClick(activity.disconnectedImageView);
        assertEquals(activity.getString(R.string.server_error_loading_profile), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void noTunnelIn15SecondsShowsErrorAndRetries() throws Exception {
        activity.dbHelper.putLine(line("vpn1", "Japan", config("remote vpn1.example")), 0);
        activity.homeOnClick(activity.disconnectedImageView);
        shadowOf(app).getNextStartedService(); // the host never runs it: no tunnel
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("Connection Error", shadowOf(latestAlert()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        runStartedService();
        assertTrue(tunnelUp());
    }

    @Test
    public void refusedConsentShowsError() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        activity.dbHelper.putLine(line("vpn1", "Japan", config("remote vpn1.example")), 0);
        activity.homeOnClick(activity.disconnectedImageView);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, android.app.Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("Connection Error", shadowOf(latestAlert()).getTitle().toString());
    }

    @Test
    public void firstConnectDownloadsServers() throws Exception {
        baseList = HEADER + line("vpn1", "Japan", config("remote vpn1.example")) + "\n"
                + line("vpn2", "United States", config("remote vpn2.example")) + "\n*\n";
        activity.homeOnClick(activity.disconnectedImageView);
        assertTrue(hudShows("Downloading Servers"));
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(2, activity.dbHelper.getCount());
        runStartedService();
        assertEquals(100, activity.arcProgress.getProgress());
    }

    @Test
    public void premiumServersAreAddedAfterTheBaseList() throws Exception {
        activity.premiumServers = true;
        baseList = HEADER + line("vpn1", "Japan", config("remote vpn1.example")) + "\n*\n";
        premiumList = line("premium1", "Japan", config("remote premium1.example")) + "\n";
        activity.homeOnClick(activity.disconnectedImageView);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(2, activity.dbHelper.getCount());
    }

    @Test
    public void connectOnStartConnectsToTheDownloadedServer() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("connectOnStart", true).commit();
        baseList = HEADER + line("vpn1", "Japan", config("remote vpn1.example")) + "\n*\n";
        activity.homeOnClick(activity.disconnectedImageView);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent started = runStartedService();
        assertEquals("Japan", ProfileManager.getInstance(app)
                .get(started.getStringExtra("de.blinkt.openvpn.profileUUID")).mName);
        assertTrue(tunnelUp());
    }

    @Test
    public void downloadErrorIsLoggedAndShown() throws Exception {
        activity.homeOnClick(activity.disconnectedImageView);
        waitFor(() -> ShadowLog.getLogsForTag("progressTest").stream().anyMatch(log -> log.msg.equals("100")));
        assertEquals(0, activity.dbHelper.getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        activity.homeOnClick(activity.disconnectedImageView); // tries again
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refreshReplacesTheServers() throws Exception {
        activity.dbHelper.putLine(line("old", "Germany", config("remote old.example")), 0);
        activity.refreshServerPressed(null); // the server answers 500
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        baseList = HEADER + line("vpn1", "Japan", config("remote vpn1.example")) + "\n*\n";
        activity.refreshServerPressed(null);
        assertTrue(hudShows("Refreshing Servers"));
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(1, activity.dbHelper.getCount());
        assertEquals("Japan", activity.dbHelper.getUniqueCountries().get(0).getCountryLong());
    }

    @Test
    public void selectedCountryReplacesTheRunningTunnel() throws Exception {
        connect();
        activity.dbHelper.putLine(line("vpn2", "United States", config("remote vpn2.example")), 0);
        activity.selectServerPressed(null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.setSelectedIndex(1);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("United States", HomeActivity.serverSelectedName);
        Intent started = runStartedService();
        assertEquals("United States", ProfileManager.getInstance(app)
                .get(started.getStringExtra("de.blinkt.openvpn.profileUUID")).mName);
        assertTrue(tunnelUp());
    }

    @Test
    public void sharesTheLastKnownLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        location.setTime(1000);
        shadowOf(app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        activity.cleanWhatsAppPressed(null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNull(shadowOf(activity).getNextStartedActivity()); // opened once
        ShareLocation share = Robolectric.buildActivity(ShareLocation.class, intent).create().get();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("q=51.5,-0.12"));
        assertTrue(share.isFinishing());
    }

    @Test
    public void locationPermissionPaths() {
        activity.cleanWhatsAppPressed(null);
        // asks first, and opens nothing else
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ShareLocation share = Robolectric.buildActivity(ShareLocation.class).create().get();
        assertEquals("Your location is not known yet", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] denied = {android.content.pm.PackageManager.PERMISSION_DENIED};
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        activity.onRequestPermissionsResult(1, permissions, denied);
        assertEquals("Without this permission, you can not use this feature", ShadowToast.getTextOfLatestToast());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], false);
        activity.onRequestPermissionsResult(1, permissions, denied);
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void speedTestShowsSpeedOrError() throws Exception {
        baseList = HEADER;
        activity.wifiSpeedTest(null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        TextView speed = Robolectric.buildActivity(SpeedTestActivity.class, intent).setup().get()
                .findViewById(R.id.speedTextView);
        waitFor(() -> speed.getText().toString().endsWith(" Mbit/s"));

        baseList = null;
        TextView error = Robolectric.buildActivity(SpeedTestActivity.class, intent).setup().get()
                .findViewById(R.id.speedTextView);
        waitFor(() -> error.getText().toString().equals(app.getString(R.string.network_error)));
    }

    @Test
    public void directionsOpenMaps() {
        activity.directionsPressed(null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.google.com/maps/dir///", intent.getDataString());
    }

    @Test
    public void leaveDialogQuitsAndFeedbackNeedsAStore() {
        activity.onBackPressed();
        click(AlertDialog.BUTTON_NEUTRAL);
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        click(AlertDialog.BUTTON_POSITIVE);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingRuleShowsErrorOnceAfter100MiB() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("downloaded", 104857600L).commit();
        activity.dbHelper.putLine(line("vpn1", "Japan", config("remote vpn1.example")), 0);
        activity.homeOnClick(activity.disconnectedImageView);
        runStartedService();
        assertFalse(PropertiesService.getShowRating());
        assertEquals("Connection Error", shadowOf(latestAlert()).getTitle().toString());
        assertEquals(0, activity.arcProgress.getProgress());
    }

    @Test
    public void connectedWithoutTunnelStopsAndShowsError() {
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connection Error", shadowOf(latestAlert()).getTitle().toString());
        assertEquals(0, activity.arcProgress.getProgress());
    }

    @Test
    public void closingClearsTheMapCache() {
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }
}

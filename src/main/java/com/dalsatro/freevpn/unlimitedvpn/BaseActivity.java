package com.dalsatro.freevpn.unlimitedvpn;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.kaopiz.kprogresshud.KProgressHUD;

public abstract class BaseActivity extends AppCompatActivity {

    protected DBHelper dbHelper;
    /**
     * The premium list is for paying users, and nothing in this app sells it, so it stays false.
     */
    protected boolean premiumServers = false;
    protected boolean hideCurrentConnection = false;
    KProgressHUD kProgressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PropertiesService.init(this);
        dbHelper = new DBHelper(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(useHomeButton());
        }
    }

    protected boolean useHomeButton() {
        return true;
    }

    /**
     * A random stored server of the chosen country, any stored server when that country has
     * none, or null when nothing is stored.
     */
    public Server getRandomServer() {
        Server server = null;
        if (!HomeActivity.serverSelectedName.isEmpty()) {
            server = dbHelper.getRandomServer(HomeActivity.serverSelectedName);
        }
        if (server == null) {
            server = dbHelper.getRandomServer(null);
        }
        return server;
    }

    /**
     * Connects to this server now, ending the download progress that may still be showing.
     */
    public void newConnecting(Server server, boolean fastConnection, boolean autoConnection) {
        if (kProgressHUD != null) {
            kProgressHUD.dismiss();
        }
        prepareVpn(server);
    }

    protected abstract void prepareVpn(Server server);

    // no analytics service here: the tap is only logged
    protected void sendTouchButton(String button) {
        Log.d("touchButton", button);
    }
}

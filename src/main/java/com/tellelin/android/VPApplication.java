package com.tellelin.android;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tellelin.android.network.NetworkStateReceiver;

/**
 * The application: it owns the receiver that reports network changes to the REST tasks.
 */
public class VPApplication extends Application {

    /**
     * Application id sent when a push device registers
     */
    public static final String APP_ID = "com.tellelin.android";

    /**
     * Application version sent when a push device registers and shown in the settings
     */
    public static final String APP_VERSION = "1.0";

    /**
     * Network state receiver, registered for connectivity changes while the application runs
     */
    private NetworkStateReceiver networkStateReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        networkStateReceiver = new NetworkStateReceiver(this);
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * @return the network state receiver
     */
    public NetworkStateReceiver getNetworkStateReceiver() {
        return networkStateReceiver;
    }
}

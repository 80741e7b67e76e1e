package com.tellelin.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives connectivity changes and tells them to its listeners. A new listener is told the
 * current state at once.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * The tag for logs
     */
    private static final String TAG = NetworkStateReceiver.class.getSimpleName();

    /**
     * Listeners of network changes
     */
    private final List<NetworkStateReceiverListener> listeners = new ArrayList<>();

    /**
     * Application context
     */
    private final Context context;

    /**
     * Constructor
     *
     * @param context the application context
     */
    public NetworkStateReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean online = NetworkConnectivityManager.isOnline(this.context);
        Log.v(TAG, "Network " + (online ? "available" : "unavailable"));
        // A copy, because listeners remove themselves when their request has succeeded.
        for (NetworkStateReceiverListener listener : new ArrayList<>(listeners)) {
            notifyState(listener, online);
        }
    }

    /**
     * Adds a listener and tells it the current state
     *
     * @param listener the listener
     */
    public void addListener(NetworkStateReceiverListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        notifyState(listener, NetworkConnectivityManager.isOnline(context));
    }

    /**
     * Removes a listener
     *
     * @param listener the listener
     */
    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }

    private void notifyState(NetworkStateReceiverListener listener, boolean online) {
        if (online) {
            listener.networkAvailable();
        } else {
            listener.networkUnavailable();
        }
    }

    /**
     * Listener of network changes
     */
    public interface NetworkStateReceiverListener {

        /**
         * The network is available
         */
        void networkAvailable();

        /**
         * The network is unavailable
         */
        void networkUnavailable();
    }
}

/*
 * Checks that the application's network state receiver tells a listener the state when it is
 * added, tells it each change carried by the connectivity broadcast, and stops once the listener
 * is removed.
 */
package com.tellelin.android.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.tellelin.android.VPApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

    @Test
    public void tellsANewListenerTheStateThenEachChangeUntilRemoved() {
        VPApplication application = (VPApplication) RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        final List<String> events = new ArrayList<>();
        NetworkStateReceiver.NetworkStateReceiverListener listener = new NetworkStateReceiver.NetworkStateReceiverListener() {
            @Override
            public void networkAvailable() {
                events.add("available");
            }

            @Override
            public void networkUnavailable() {
                events.add("unavailable");
            }
        };

        application.getNetworkStateReceiver().addListener(listener);
        // With no active network, the next broadcast must report the loss.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is handled on the main looper, so it is idled before the listener is
        // removed.
        shadowOf(Looper.getMainLooper()).idle();
        application.getNetworkStateReceiver().removeListener(listener);
        // This broadcast reaches no listener, so it must add no event.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // The first event comes from adding the listener, before any broadcast.
        assertEquals(List.of("available", "unavailable"), events);
    }
}

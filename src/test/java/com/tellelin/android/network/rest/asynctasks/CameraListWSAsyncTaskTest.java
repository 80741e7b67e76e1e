/*
 * Drives CameraListWSAsyncTask, RecordWSAsyncTasks and UserProfileWSAsyncTasks against the test
 * server under Robolectric. Each test reads results from two places: the arguments of the listener
 * callback it awaits by name, and the request lines the server logged. Filters are set by writing
 * the customer-filter JSON or the selected-group set into the default shared preferences, and then
 * building a fresh task, so each call is expected to see the preferences of that moment.
 * Connectivity is switched through the Robolectric shadow of ConnectivityManager, and a
 * CONNECTIVITY_ACTION broadcast announces that the network is back.
 */
package com.tellelin.android.network.rest.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.tellelin.android.R;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.home.GetRecordListListener;
import com.tellelin.android.login.UserChangedListener;
import com.tellelin.android.network.rest.StandInTestCase;
import com.tellelin.android.network.rest.responses.listeners.GetCameraListListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CameraListWSAsyncTaskTest extends StandInTestCase {

    @Test
    public void listsAllCamerasThenThoseOfTheFilteredCustomersThenThoseOfTheSelectedGroups() throws Exception {
        new CameraListWSAsyncTask(context).getCameraList(listener(GetCameraListListener.class));
        // With no filter in the preferences, all four cameras come back, ids 1 to 4, in that
        // order.
        assertEquals(List.of(1L, 2L, 3L, 4L), ids(await("onCameraListRetrievedSuccessfully")));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(FilterManager.PREF_CUSTOMER_FILTER, "{\"customerIds\":[2]}").commit();
        new CameraListWSAsyncTask(context).getCameraList(listener(GetCameraListListener.class));
        assertEquals(List.of(3L), ids(await("onCameraListRetrievedSuccessfully")));

        // The customer filter is removed before the groups are set, so the third call is filtered
        // by groups 10 and 11 only and yields cameras 1 and 2.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(FilterManager.PREF_CUSTOMER_FILTER)
                .putStringSet(FilterManager.PREF_SELECTED_GROUPS, Set.of("10", "11")).commit();
        new CameraListWSAsyncTask(context).getCameraList(listener(GetCameraListListener.class));
        assertEquals(List.of(1L, 2L), ids(await("onCameraListRetrievedSuccessfully")));

        // Only the customer-filtered call goes through the search POST; the unfiltered call and
        // the group-filtered call both send the plain GET.
        assertEquals(List.of("GET /vms-portal/vms-api/v1/cameras/", "POST /vms-portal/vms-api/v1/cameras/search/",
                "GET /vms-portal/vms-api/v1/cameras/"), server.received());
    }

    @Test
    public void reportsNoNetworkThenFetchesWhenTheNetworkReturns() throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is kept so it can be put back later; setting it to null makes the
        // task see no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        new CameraListWSAsyncTask(context).getCameraList(listener(GetCameraListListener.class));
        // The failure callback gets the no-network string resource as its first argument, and no
        // request reaches the server.
        assertEquals(R.string.no_network_connection, await("onCameraListRetrievedFailure")[0]);
        assertEquals(List.of(), server.received());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Once the network is restored, the broadcast announces it; the waiting call then runs and
        // delivers all four cameras.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(4, ids(await("onCameraListRetrievedSuccessfully")).size());
    }

    @Test
    public void cancelledTasksFetchNothingWhenTheNetworkReturns() throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CameraListWSAsyncTask cameras = new CameraListWSAsyncTask(context);
        cameras.getCameraList(listener(GetCameraListListener.class));
        RecordWSAsyncTasks records = new RecordWSAsyncTasks(context);
        records.getRecords(listener(GetRecordListListener.class));
        UserProfileWSAsyncTasks user = new UserProfileWSAsyncTasks(context);
        user.getCurrentUser(listener(UserChangedListener.class));
        // All three tasks are cancelled while offline, before the network returns.
        cameras.cancelTasks();
        records.cancelTasks();
        user.cancelTasks();

        shadowOf(connectivity).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast and runs whatever it started, before the
        // next task is queued.
        shadowOf(Looper.getMainLooper()).idle();
        // a task started now runs after any the network change started
        new UserProfileWSAsyncTasks(context).getCurrentUser(listener(UserChangedListener.class));
        await("onUserInfoUpdated");
        // Only the fresh task's user-profile GET is logged, so none of the cancelled tasks sent a
        // request.
        assertEquals(List.of("GET /vms-portal/vms-api/v1/userprofile/current-user"), server.received());
        // The only callbacks left unawaited are the three offline failures, one per task; nothing
        // further came from the cancelled tasks.
        assertEquals(List.of("onCameraListRetrievedFailure", "handleRecordsListError", "onUserInfoUnavailable"), callsLeft());
    }

    @SuppressWarnings("unchecked")
    private static List<Long> ids(Object[] args) {
        List<Long> ids = new ArrayList<>();
        for (CameraTO camera : (List<CameraTO>) args[0]) {
            ids.add(camera.getCameraId());
        }
        return ids;
    }
}

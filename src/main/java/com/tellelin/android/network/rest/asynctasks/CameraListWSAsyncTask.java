/*
 * Fetches the current user's camera list when the network is available and reports the result to a
 * stored listener. getCameraList stores the listener and registers this object with the
 * application's network state receiver. Each networkAvailable call runs fetchCameraList, which
 * asks UserManager for fresh tokens, then starts an AsyncTask that calls the web service off the
 * UI thread, parses and group-filters the cameras, and reports back on the UI thread.
 * networkUnavailable reports a failure to the same listener, so getCameraList must run before
 * either network callback.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.R;
import com.tellelin.android.VPApplication;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkStateReceiver;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.CameraWSParsers;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.responses.listeners.GetCameraListListener;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public class CameraListWSAsyncTask implements NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * The tag for logs
     */
    private static final String TAG = CameraWSAsyncTasks.class.getSimpleName();

    /**
     * User manager
     */
    private UserManager userManager;

    /**
     * Camera list listener
     */
    private GetCameraListListener cameraListListener;

    /**
     * Network available listener
     */
    private NetworkStateReceiver networkStateReceiver;

    /**
     * List of pending tasks
     */
    private Set<AsyncTask> tasks;

    /**
     * Supplies the server base URL that every request path is appended to.
     */
    private RestClientManager restClientManager;


    /**
     * Request filter manager
     */
    private final FilterManager filterManager;

    /**
     * Constructor
     *
     * @param context the activity context
     */
    public CameraListWSAsyncTask(Context context) {
        restClientManager = RestClientManager.getInstance(context);
        userManager = UserManager.getInstance(context);
        // The cast requires the application object to be a VPApplication; any other type throws
        // ClassCastException here.
        networkStateReceiver = ((VPApplication) context.getApplicationContext()).getNetworkStateReceiver();
        tasks = new HashSet<>();
        filterManager = FilterManager.getInstance(context);
    }

    /**
     * Gets the list of cameras of the current user
     *
     * @param listener listener callback
     */
    private void fetchCameraList(final GetCameraListListener listener) {

        Log.v(TAG, "getCameraList");

        // The filter flag is read once, so the URL chosen here and the method chosen in
        // doInBackground agree.
        final boolean customerFilterEnabled = filterManager.isCustomerFilterEnabled();
        // With the customer filter off, the list comes from a GET on the plain cameras path. With
        // it on, the search path is used with a POST. When getServerURL returns an empty string
        // because there is no current user, the URL is the bare path.
        String url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/";

        if (customerFilterEnabled) {
            url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/search/";
        }

        Log.v(TAG, "url for getting camera list : " + url);

        // HttpUrl.parse returns null for a string that is not an absolute http or https URL, such
        // as the bare path above.
        final HttpUrl httpUrl = HttpUrl.parse(url);


        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(
                            String accessToken,
                            String idToken,
                            AuthorizationException ex) {

                        // Any authorization error other than a network error logs the user out and
                        // starts no task. A network error falls through and builds the header from
                        // whatever token was passed.
                        if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                            return;
                        }

                        final String bearerAuth = "Bearer " + accessToken;

                        // The anonymous task captures listener, httpUrl, bearerAuth and
                        // customerFilterEnabled from this call, so a later fetch cannot change
                        // them.
                        AsyncTask<Void, Void, List<CameraTO>> task = new AsyncTask<Void, Void, List<CameraTO>>() {

                            @Override
                            protected List<CameraTO> doInBackground(Void... params) {
                                List<CameraTO> cameras = null;

                                try {
                                    // parse the JSON response
                                    String data;

                                    if (customerFilterEnabled) {
                                        // The customer filter from FilterManager is sent as the
                                        // POST body.
                                        data = VPRestClient.callPostRestWS(httpUrl, filterManager.getCustomerFilter(), bearerAuth);
                                    } else {
                                        data = VPRestClient.callRestWS(httpUrl, bearerAuth);
                                    }

                                    cameras = CameraWSParsers.parseGetCameraListResponse(data);
                                    // Group filtering runs on the device after parsing, on both
                                    // the GET and the POST result.
                                    cameras = filterManager.filterBySelectedGroups(cameras);
                                } catch (VPRestCallException e) {
                                    // The parsed error is discarded, and cameras stays null, so
                                    // the listener gets the failure callback.
                                    Log.e(TAG, "Error data will be parsed", e);
                                    ErrorParsers.parseError(e.getJsonData());
                                } catch (IOException e) {
                                    Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                                }

                                return cameras;
                            }

                            @Override
                            protected void onPostExecute(List<CameraTO> cameras) {
                                super.onPostExecute(cameras);
                                if (cameras != null) {
                                    Log.v(TAG, "Camera list retrieved successfully");

                                    // Unregisters on success (or on cancelTasks). After a failure it
                                    // stays registered, so the next networkAvailable retries the fetch.
                                    networkStateReceiver.removeListener(CameraListWSAsyncTask.this);
                                    // give back the cameras to the caller
                                    listener.onCameraListRetrievedSuccessfully(cameras);
                                } else {
                                    // A null result covers both kinds of exception and a null
                                    // parse result; each is reported with the same string
                                    // resource.
                                    Log.v(TAG, "Camera list couldn't be retrieved");

                                    // notify the caller of the failure
                                    listener.onCameraListRetrievedFailure(R.string.camera_list_null);
                                }
                            }
                        };

                        task.execute();
                        // The task is added after execute and removed only by cancelTasks, so the
                        // set grows by one for each fetch.
                        tasks.add(task);
                    }
                });
    }

    /**
     * Cancels any currently running tasks
     */
    public void cancelTasks() {
        // Also stops listening for the network, so a later networkAvailable starts no new fetch.
        networkStateReceiver.removeListener(this);
        if (tasks != null) {
            for (AsyncTask task : tasks) {
                task.cancel(true);
            }
            tasks.clear();
        }
    }

    /**
     * Gets the list of cameras of the current user
     *
     * @param listener listener callback
     */
    public void getCameraList(GetCameraListListener listener) {

        // A second call replaces the stored listener for all later network callbacks.
        cameraListListener = listener;

        // No request is sent here; a fetch starts only when the receiver calls networkAvailable.
        networkStateReceiver.addListener(this);
    }

    @Override
    public void networkAvailable() {
        // Each availability event while registered starts a new fetch, so several tasks can run at
        // once.
        fetchCameraList(cameraListListener);
    }

    @Override
    public void networkUnavailable() {
        // Reads the stored listener, so this throws NullPointerException if getCameraList was
        // never called.
        cameraListListener.onCameraListRetrievedFailure(R.string.no_network_connection);
    }
}

/*
 * Fetches the date interval in which a customer's heatmap can hold data and reports it to a
 * GetHeatmapIntervalsWSListener. getIntervals builds the URL, waits for fresh tokens from
 * UserManager, then runs an AsyncTask that calls VPRestClient and parses the JSON into a
 * HeatmapIntervalsTO. The task then calls the success or failure method on the main thread.
 * Started tasks are kept in a set so cancelTasks can stop them.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.data.HeatmapIntervalsTO;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.parsers.HeatmapWSParsers;
import com.tellelin.android.network.rest.responses.listeners.GetHeatmapIntervalsWSListener;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public class HeatmapWSAsyncTasks {

    private static final String TAG = "HeatmapWSAsyncTasks";
    private RestClientManager restClientManager;
    /**
     * Every task started by getIntervals is added here; only cancelTasks removes entries.
     */
    private Set<AsyncTask> tasks;
    private UserManager userManager;

    public HeatmapWSAsyncTasks(Context context) {
        this.restClientManager = RestClientManager.getInstance(context);
        this.userManager = UserManager.getInstance(context);
        this.tasks = new HashSet<>();
    }

    /**
     * Cancel all the pending tasks.
     */
    public void cancelTasks() {
        // Cancelled tasks skip onPostExecute, so neither listener method is called for them.
        if (null != tasks) {
            for (AsyncTask asyncTask : tasks) {
                asyncTask.cancel(true);
            }
            tasks.clear();
        }
    }

    /**
     * Return the startDate and stopDate between which heatmap can contain data
     *
     * @param callbackTarget to return the parsed data of the response of the WS
     */
    public void getIntervals(long customerId, final GetHeatmapIntervalsWSListener callbackTarget) {
        Log.v(TAG, "getIntervals");
        // The customer id is the last path segment, e.g. 42 gives
        // ".../vms-api/app/v1/heatmap/intervals/42"; this endpoint sits under app/v1, not v1 like
        // the customer endpoints.
        String path = String.format(restClientManager.getServerURL()
                + "/vms-portal/vms-api/app/v1/heatmap/intervals/%s", customerId);
        Log.v(TAG, "url for getting intervals : " + path);

        final HttpUrl httpUrl = HttpUrl.parse(path);

        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction()
                {
                    @Override
                    public void execute(String accessToken,
                                        String idToken,
                                        AuthorizationException ex) {
                        // A network error during token refresh lets the request go ahead; any
                        // other error logs the user out and returns without calling the listener.
                        if (ex != null
                                && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            // negotiation for fresh tokens failed, check ex for more details
                            userManager.logout();
                            return;
                        }

                        final String authentication = "Bearer " + accessToken;

                        AsyncTask<Void, Void, HeatmapIntervalsTO> asyncTask =
                                new AsyncTask<Void, Void, HeatmapIntervalsTO>()
                                {
                                    @Override
                                    protected HeatmapIntervalsTO doInBackground(Void... params) {
                                        // Remains null on any caught failure, which onPostExecute
                                        // maps to onGetHeatmapIntervalsFailure.
                                        HeatmapIntervalsTO heatmapIntervals = null;

                                        try {
                                            String jsonResponse = VPRestClient.callRestWS(httpUrl,
                                                    authentication);
                                            heatmapIntervals = HeatmapWSParsers.parseHeatmapIntervalsTOResponse(jsonResponse);
                                        } catch (VPRestCallException e) {
                                            Log.e(TAG, "Error data will be parsed", e);

                                            // Error JSON from the server goes to ErrorParsers; the
                                            // listener still only sees the failure callback.
                                            ErrorParsers.parseError(e.getJsonData());
                                        } catch (IOException e) {
                                            Log.e(TAG, "Could not call the WS : "
                                                    + e.getMessage(), e);
                                        }

                                        return heatmapIntervals;
                                    }

                                    @Override
                                    protected void onPostExecute(
                                            HeatmapIntervalsTO heatmapIntervals)
                                    {
                                        super.onPostExecute(heatmapIntervals);

                                        if (heatmapIntervals != null) {
                                            Log.v(TAG, "Get heatmap intervals successfully");

                                            callbackTarget.onGetHeatmapIntervalsSuccesfully(
                                                    heatmapIntervals);
                                        } else {
                                            Log.v(TAG, "Heatmap intervals couldn't be retrieved");

                                            callbackTarget.onGetHeatmapIntervalsFailure();
                                        }
                                    }
                                };
                        // Recorded after starting so cancelTasks can reach it while it runs.
                        asyncTask.execute();
                        tasks.add(asyncTask);
                    }
                });
    }
}

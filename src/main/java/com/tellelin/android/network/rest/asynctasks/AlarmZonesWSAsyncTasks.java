package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.data.AlarmZoneTO;
import com.tellelin.android.data.AlarmZonesSiteTO;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.AlarmZonesWSParsers;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.responses.listeners.AlarmSitesListener;
import com.tellelin.android.network.rest.responses.listeners.AlarmZonesListener;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

/**
 * Handles asynchronous Alarm Zones calls to Web Services
 */
public class AlarmZonesWSAsyncTasks {

    /**
     * The tag for logs
     */
    private static final String TAG = AlarmZonesWSAsyncTasks.class.getSimpleName();

    /**
     * User manager
     */
    private final UserManager userManager;

    /**
     * List of pending tasks
     */
    private final Set<AsyncTask<?, ?, ?>> tasks;

    /**
     * Supplies the server base URL that each request path is appended to.
     */
    private final RestClientManager restClientManager;

    /**
     * Constructor
     *
     * @param context the activity context
     */
    public AlarmZonesWSAsyncTasks(Context context) {
        restClientManager = RestClientManager.getInstance(context);
        userManager = UserManager.getInstance(context);
        tasks = new HashSet<>();
    }

    /**
     * Arm a zone with the current user credentials
     *
     * @param alarmZoneId       the zone id
     * @param alarmZonesListener the response callback listener
     */
    public void armZone(long alarmZoneId, final AlarmZonesListener alarmZonesListener) {
        Log.v(TAG, "armAlarmZone");

        // The server URL becomes part of the format pattern, so it must contain no '%'. Id 42
        // gives "<server>/vms-portal/vms-api/v1/admin/alarmzones/42/arm".
        final String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/admin/alarmzones/%s/arm", alarmZoneId);
        Log.v(TAG, "url for arming alarm zone : " + url);

        // Only the URL is fixed here. The token is fetched later, inside setupZone.
        setupZone(url, alarmZonesListener);
    }

    /**
     * Cancels any currently running tasks
     */
    public void cancelTasks() {
        if (tasks != null) {
            for (AsyncTask<?, ?, ?> task : tasks) {
                // A cancelled task gets onCancelled instead of onPostExecute, so its listener is
                // never called.
                task.cancel(true);
            }
            // Finished tasks stay in the set until this call, so the set grows with every request
            // until it is cleared.
            tasks.clear();
        }
    }

    /**
     * Disarm a zone with the current user credentials
     *
     * @param alarmZoneId       the zone id
     * @param alarmZonesListener the response callback listener
     */
    public void disarmZone(long alarmZoneId, final AlarmZonesListener alarmZonesListener) {
        Log.v(TAG, "disarmAlarmZone");

        final String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/admin/alarmzones/%s/disarm", alarmZoneId);
        Log.v(TAG, "url for disarming alarm zone : " + url);

        setupZone(url, alarmZonesListener);
    }

    /**
     * Get sites with alarm zones
     *
     * @param customerSiteId     the customer site id
     * @param alarmSitesListener the response callback listener
     */
    public void getSites(long customerSiteId, final AlarmSitesListener alarmSitesListener) {
        Log.v(TAG, "getSites");

        final String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/sites/%s/alarmzones", customerSiteId);
        Log.v(TAG, "url for getting sites : " + url);

        // The action runs only after AppAuth has refreshed the token if needed, which may be later
        // and on another thread.
        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(
                            String accessToken,
                            String idToken,
                            AuthorizationException ex) {

                        // Only a non-network authorization error logs the user out. A network
                        // error still sends the request with whatever token was returned.
                        if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                            return;
                        }

                        String bearerAuth = "Bearer " + accessToken;

                        AsyncTask<Void, Void, List<AlarmZonesSiteTO>> task
                                = new AlarmZonesSitesAsyncTask(url, bearerAuth, alarmSitesListener);
                        // Started before it is tracked. AsyncTask.execute runs tasks one at a time
                        // on its serial executor.
                        task.execute();
                        tasks.add(task);
                    }
                });
    }

    /**
     * Get alarm zones (with status, etc.) with the current user credentials and site id
     *
     * @param customerSiteId     the site id
     * @param alarmZonesListener the response callback listener
     */
    public void getZones(long customerSiteId, final AlarmZonesListener alarmZonesListener) {
        Log.v(TAG, "getAlarmZones");

        // The site id is sent as a query parameter, and the call is a POST with an empty body.
        final String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/admin/alarmzones/search-with-schedule-state?customerSiteId=%s", customerSiteId);
        Log.v(TAG, "url for getting alarm zones : " + url);

        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(
                            String accessToken,
                            String idToken,
                            AuthorizationException ex) {

                        if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                            return;
                        }

                        String bearerAuth = "Bearer " + accessToken;

                        AsyncTask<Void, Void, List<AlarmZoneTO>> task
                                = new AlarmZonesAsyncTask(url, bearerAuth, alarmZonesListener);
                        task.execute();
                        tasks.add(task);
                    }
                });
    }

    /**
     * Sets a zone to its "on schedule" state.
     *
     * @param alarmZoneId        the zone id
     * @param alarmZonesListener the response callback listener
     */
    public void scheduleZone(long alarmZoneId, final AlarmZonesListener alarmZonesListener) {
        Log.v(TAG, "scheduleAlarmZone");

        final String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/admin/alarmzones/%s/on-schedule", alarmZoneId);
        Log.v(TAG, "url for scheduling alarm zone : " + url);

        setupZone(url, alarmZonesListener);
    }

    /**
     * Set up a zone with the current user credentials
     *
     * @param url                the calling url which corresponds to an action : 'arm', 'disarm' or 'schedule'
     * @param alarmZonesListener the response callback listener
     */
    private void setupZone(final String url, final AlarmZonesListener alarmZonesListener) {

        // Shared by arm, disarm and schedule, which differ only in the URL. All three send a PUT
        // with no body.
        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(
                            String accessToken,
                            String idToken,
                            AuthorizationException ex) {

                        if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                            return;
                        }

                        String bearerAuth = "Bearer " + accessToken;

                        AsyncTask<Void, Void, AlarmZoneTO> task
                                = new AlarmZoneActionAsyncTask(url, bearerAuth, alarmZonesListener);
                        task.execute();
                        tasks.add(task);
                    }
                });
    }

    /**
     * Base task holding the url and the bearer authorization
     */
    private abstract static class AlarmZonesBaseAsyncTask<T> extends AsyncTask<Void, Void, T> {

        /**
         * The static task classes keep only these values and their listener, not the outer
         * instance.
         */
        protected final String url;
        protected final String bearerAuth;

        public AlarmZonesBaseAsyncTask(String url, String bearerAuth) {
            this.url = url;
            this.bearerAuth = bearerAuth;
        }
    }

    /**
     * Arm, disarm and schedule action
     */
    private static class AlarmZoneActionAsyncTask extends AlarmZonesBaseAsyncTask<AlarmZoneTO> {
        private final AlarmZonesListener callbackTarget;

        public AlarmZoneActionAsyncTask(String url, String bearerAuth, AlarmZonesListener callbackTarget) {
            super(url, bearerAuth);
            this.callbackTarget = callbackTarget;
        }

        /**
         * The task method
         */
        @Override
        protected AlarmZoneTO doInBackground(Void... params) {
            // Stays null on any failure, which the listener gets as null.
            AlarmZoneTO alarmZone = null;
            try {
                // parse the JSON response
                String data = VPRestClient.callPutRestWS(HttpUrl.parse(url), null, bearerAuth);
                alarmZone = AlarmZonesWSParsers.parseAlarmZoneResponse(data);
            } catch (VPRestCallException e) {
                Log.e(TAG, "Error data will be parsed", e);
                // The parsed error is not kept: the caller only learns that the action failed.
                ErrorParsers.parseError(e.getJsonData());
            } catch (IOException e) {
                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
            }

            return alarmZone;
        }

        /**
         * Run on UI thread after doInBackground, after arm, disarm or schedule operation
         */
        @Override
        protected void onPostExecute(AlarmZoneTO alarmZone) {
            super.onPostExecute(alarmZone);

            // On failure the listener gets null.
            if (alarmZone != null) {
                Log.v(TAG, "Alarm zone armed successfully");

                // give back the result to the caller
                callbackTarget.handleZoneStateChanged(alarmZone);
            } else {
                Log.v(TAG, "Alarm zone couldn't be armed");
                callbackTarget.handleZoneStateChanged(null);
            }
        }
    }

    /**
     * Get alarm zones asynchronous task
     */
    private static class AlarmZonesAsyncTask extends AlarmZonesBaseAsyncTask<List<AlarmZoneTO>> {
        private final AlarmZonesListener callbackTarget;

        public AlarmZonesAsyncTask(String url, String bearerAuth, AlarmZonesListener callbackTarget) {
            super(url, bearerAuth);
            this.callbackTarget = callbackTarget;
        }

        /**
         * The task method
         */
        @Override
        protected List<AlarmZoneTO> doInBackground(Void... params) {
            // Null after an error; an empty list from the parser still counts as success.
            List<AlarmZoneTO> alarmZones = null;

            try {
                // parse the JSON response
                String data = VPRestClient.callPostRestWS(HttpUrl.parse(url), "", bearerAuth);
                alarmZones = AlarmZonesWSParsers.parseGetZonesResponse(data);

            } catch (VPRestCallException e) {
                Log.e(TAG, "Error data will be parsed", e);
                ErrorParsers.parseError(e.getJsonData());
            } catch (IOException e) {
                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
            }

            return alarmZones;
        }

        /**
         * Run on UI thread after doInBackground, after get alarm zones
         */
        @Override
        protected void onPostExecute(List<AlarmZoneTO> alarmZones) {
            super.onPostExecute(alarmZones);

            if (alarmZones != null) {
                Log.v(TAG, "Get alarm zones successful");

                // give back the result to the caller
                callbackTarget.handleGetZones(alarmZones);
            } else {
                Log.v(TAG, "Alarm zones couldn't be retrieved");
                callbackTarget.handleGetZones(null);
            }
        }
    }

    /**
     * Get alarm zones sites asynchronous task
     */
    private static class AlarmZonesSitesAsyncTask extends AlarmZonesBaseAsyncTask<List<AlarmZonesSiteTO>> {
        private final AlarmSitesListener callbackTarget;

        public AlarmZonesSitesAsyncTask(String url, String bearerAuth, AlarmSitesListener callbackTarget) {
            super(url, bearerAuth);
            this.callbackTarget = callbackTarget;
        }

        /**
         * The task method
         */
        @Override
        protected List<AlarmZonesSiteTO> doInBackground(Void... params) {
            List<AlarmZonesSiteTO> alarmZones = null;
            try {
                // parse the JSON response
                String data = VPRestClient.callRestWS(HttpUrl.parse(url), bearerAuth);
                alarmZones = AlarmZonesWSParsers.parseGetSitesResponse(data);

            } catch (VPRestCallException e) {
                Log.e(TAG, "Error data will be parsed", e);
                ErrorParsers.parseError(e.getJsonData());
            } catch (IOException e) {
                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
            }

            return alarmZones;
        }

        /**
         * Run on UI thread after doInBackground, after get sites with alarm zones
         */
        @Override
        protected void onPostExecute(List<AlarmZonesSiteTO> alarmZones) {
            super.onPostExecute(alarmZones);

            if (alarmZones != null) {
                Log.v(TAG, "Get sites with alarm zones successful");

                // give back the result to the caller
                callbackTarget.handleGetSites(alarmZones);
            } else {
                Log.v(TAG, "Alarm zone sites couldn't be retrieved");
                callbackTarget.handleGetSites(null);
            }
        }
    }
}

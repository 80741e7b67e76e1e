/*
 * Issues the record web service calls as AsyncTasks: the record list, the playback chunks of a
 * record, and the stream URL of one chunk. Each task runs its HTTP call in doInBackground and
 * reports to a listener from onPostExecute. Every call first goes through
 * userManager.performActionWithFreshTokens. The action starts the task when there is no
 * authorization error or only a network error, and logs the user out otherwise. The record list is
 * not fetched straight away: getRecords saves the organization ids and listener and registers this
 * object with the shared NetworkStateReceiver, and fetchRecords then runs from networkAvailable
 * with those saved values.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.R;
import com.tellelin.android.VPApplication;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.PlayBackChunkTO;
import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.data.RecordUrlTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.home.GetRecordListListener;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkStateReceiver;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.input.RecordRecordChunks;
import com.tellelin.android.network.rest.input.RecordUrl;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.parsers.JsonDateSerializer;
import com.tellelin.android.network.rest.parsers.RecordWSParsers;
import com.tellelin.android.network.rest.responses.listeners.GetRecordChunksListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

/**
 * Records web services' asynchronous tasks.
 * Get the records list; and other tasks of similar behaviour.
 *
 */
public class RecordWSAsyncTasks implements NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * Query parameter name used by fetchRecords; it is appended once per organization id rather
     * than joined into one value.
     */
    public static final String ORGANIZATION_ID = "organizationId";

    private static final String TAG = RecordWSAsyncTasks.class.getSimpleName();

    /**
     * Every task this object has started, added right after execute. Only cancelTasks empties it,
     * so finished tasks stay in the set until then.
     */
    private Set<AsyncTask> tasks;

    private RestClientManager restClientManager;
    private UserManager userManager;
    /**
     * Receiver taken from the application object. This object subscribes to it in getRecords and
     * unsubscribes after a successful record fetch or in cancelTasks.
     */
    private NetworkStateReceiver networkStateReceiver;

    // The parameters of getRecords, kept to be re-used when the network passes from unavailable
    // to available again.
    private ArrayList<Long> orgIds = new ArrayList<>();
    /**
     * Listener of the last getRecords call. Both network callbacks report to it, so getRecords
     * must have set it before the receiver calls either of them.
     */
    private GetRecordListListener recordListListener;


    /**
     * The context's application context must be a VPApplication, otherwise the cast on the
     * receiver lookup throws ClassCastException.
     */
    public RecordWSAsyncTasks(Context context) {
        this.restClientManager = RestClientManager.getInstance(context);
        this.userManager = UserManager.getInstance(context);
        this.networkStateReceiver = ((VPApplication) context.getApplicationContext())
                .getNetworkStateReceiver();
        this.tasks = new HashSet<>();
    }

    /**
     * Get the list of records of the provided organizations.
     */
    private void fetchRecords(List<Long> organizationIds,
                              final GetRecordListListener callbackTarget) {
        Log.v(TAG, "getRecords");
        // The base URL ends with a slash, so the query string built below follows the collection
        // path directly.
        String baseUrl = this.restClientManager.getServerURL() + "/vms-portal/vms-api/v1/records/";

        // Each id adds its own organizationId pair: for ids [3, 7] the URL ends in
        // records/?organizationId=3&organizationId=7. A null or empty list adds nothing, which is
        // the case after getRecords without ids, since that call leaves orgIds empty.
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        if (organizationIds != null) {
            for (Long orgId : organizationIds) {
                builder.appendQueryParameter(ORGANIZATION_ID, String.valueOf(orgId));
            }
        }
        String generatedUrl = builder.build().toString();
        Log.v(TAG, "url for getting records : " + generatedUrl);
        // HttpUrl.parse returns null when the string is not a well-formed http or https URL, so
        // the server URL must carry a scheme.
        final HttpUrl httpUrl = HttpUrl.parse(generatedUrl);

        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(final String accessToken,
                                        String idToken,
                                        final AuthorizationException ex) {
                        // Runs the request when the token step succeeded or failed only on the
                        // network. Any other authorization error takes the else branch, where the
                        // user is logged out and callbackTarget is never called.
                        if (ex == null ||
                                ex.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            final String bearerAuth = "Bearer " + accessToken;
                            // The HTTP call and JSON parsing run in doInBackground, off the main
                            // thread. The result is then handed to onPostExecute on the main
                            // thread, where the listener is called.
                            AsyncTask<Void, Void, List<RecordTO>> task = new AsyncTask<Void, Void, List<RecordTO>>() {
                                @Override
                                protected List<RecordTO> doInBackground(Void... params) {
                                    try {
                                        // Both caught failures fall through to return null. The
                                        // value from ErrorParsers.parseError is not kept, so
                                        // onPostExecute only sees null and reports the generic
                                        // record_list_null error.
                                        return RecordWSParsers.parseRecordTOs(VPRestClient.callRestWS(httpUrl, bearerAuth));
                                    } catch (VPRestCallException e) {
                                        Log.e(TAG, "Error data will be parsed", e);
                                        ErrorParsers.parseError(e.getJsonData());
                                    } catch (IOException ex) {
                                        Log.e(TAG, "Could not call the WS : " + ex.getMessage(), ex);
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(List<RecordTO> recordTOs) {
                                    super.onPostExecute(recordTOs);
                                    // A successful fetch unregisters from network changes, as does
                                    // cancelTasks. After an error the listener stays registered, so
                                    // the next transition to available fetches again with the saved
                                    // ids.
                                    if (recordTOs != null) {
                                        // Stop listening for network state changes
                                        Log.v(TAG, "Records retrieved successfully");
                                        networkStateReceiver.removeListener(RecordWSAsyncTasks.this);
                                        callbackTarget.handleRecordsList(recordTOs);
                                    } else {
                                        Log.v(TAG, "Records couldn't be retrieved");
                                        callbackTarget.handleRecordsListError(R.string.record_list_null);
                                    }
                                }
                            };
                            // Registered after execute so that cancelTasks can reach the task. The
                            // task is never removed from the set when it finishes.
                            task.execute();
                            tasks.add(task);
                        } else {
                            // Reached for any authorization error other than a network error. No
                            // task starts, the network listener stays registered, and the list
                            // listener gets no callback.
                            userManager.logout();
                        }
                    }
                });
    }

    /**
     * Call to cancel pending tasks
     */
    public void cancelTasks() {
        // cancel(true) may interrupt a running request. Cancelled tasks get onCancelled instead of
        // onPostExecute, so their listeners are never called. The network listener is removed too,
        // so no later network change fetches again.
        networkStateReceiver.removeListener(this);
        if (tasks != null) {
            for (AsyncTask task : tasks) {
                task.cancel(true);
            }
            // Clearing drops the references, so a later cancelTasks does not cancel the same tasks
            // again.
            tasks.clear();
        }
    }

    /**
     * Get the Record chunk collections.
     */
    public void getPlayBackRecordChunks(final long recordId, final List<CameraURLType> urlTypes,
                                        final Csts.CommunicationType communicationType, final GetRecordChunksListener callbackTarget) {
        Log.v(TAG, "getPlayBackRecordChunks");
        // Same collection URL as the list fetch but without query parameters; the record id and
        // options travel in the POST body instead.
        String baseUrl = this.restClientManager.getServerURL() + "/vms-portal/vms-api/v1/records/";

        Log.v(TAG, "url for getting PlayBackRecordChunks : " + baseUrl);
        final HttpUrl httpUrl = HttpUrl.parse(baseUrl);

        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(String accessToken, String idToken,
                                        AuthorizationException ex) {
                        // A network error during the refresh does not log the user out: the request
                        // still runs, and if it then fails, the error callback is used.
                        if (ex == null ||
                                ex.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            final String bearerAuth = "Bearer " + accessToken;
                            AsyncTask<Void, Void, RecordChunksTO> task = new AsyncTask<Void, Void, RecordChunksTO>() {
                                @Override
                                protected RecordChunksTO doInBackground(Void... params) {
                                    try {
                                        // Filling the parameters
                                        RecordRecordChunks recordRecordChunksParam = new RecordRecordChunks();
                                        recordRecordChunksParam.setRecordId(recordId);
                                        recordRecordChunksParam.setUrlTypes(urlTypes);
                                        recordRecordChunksParam.setComType(communicationType);

                                        // Preparing the gson and parse the input object to json string
                                        Gson gson = new Gson();
                                        String recordRecordChunksParamString = gson.toJson(recordRecordChunksParam);

                                        return RecordWSParsers.parseGetPlayBackRecordChunksResponse(
                                                VPRestClient.callPostRestWS(httpUrl,
                                                        recordRecordChunksParamString, bearerAuth));
                                    } catch (VPRestCallException e) {
                                        Log.e(TAG, "Error data will be parsed", e);
                                        ErrorParsers.parseError(e.getJsonData());
                                    } catch (IOException ex) {
                                        Log.e(TAG, "Could not call the WS : " + ex.getMessage(), ex);
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(RecordChunksTO recordChunksTO) {
                                    super.onPostExecute(recordChunksTO);
                                    // A null result, from either caught exception, goes to
                                    // onRecordChunksRetrievedFailure. Neither branch touches the
                                    // network listener, unlike the record list task.
                                    if (recordChunksTO != null) {
                                        Log.v(TAG, "Record Chunks retrieved successfully");
                                        callbackTarget.onRecordChunksRetrievedSuccessfully(recordChunksTO);
                                    } else {
                                        Log.v(TAG, "Record Chunks couldn't be retrieved");
                                        callbackTarget.onRecordChunksRetrievedFailure();
                                    }
                                }
                            };
                            task.execute();
                            // Kept only so that cancelTasks can cancel the task. A cancelled task
                            // skips onPostExecute, so neither chunk callback runs.
                            tasks.add(task);
                        } else {
                            // Any authorization error other than a network error ends here,
                            // without a task or a failure callback.
                            userManager.logout();
                        }
                    }
                });
    }

    /**
     * Get the url of a record chunk.
     */
    public void getPlayBackRecordUrl(final long recordId, final PlayBackChunkTO chunk,
                                     final Csts.CommunicationType communicationType,
                                     final GetRecordChunksListener callbackTarget) {
        Log.v(TAG, "getPlayBackRecordUrl");
        // POSTs to the records/stream endpoint. The body combines the record id with the chunk's
        // begin date, end date and URL type, plus the communication type.
        String baseUrl = this.restClientManager.getServerURL() + "/vms-portal/vms-api/v1/records/stream";

        Log.v(TAG, "url for getting getPlayBackRecordUrl : " + baseUrl);
        final HttpUrl httpUrl = HttpUrl.parse(baseUrl);

        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(String accessToken, String idToken,
                                        AuthorizationException ex) {
                        if (ex == null ||
                                ex.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            final String bearerAuth = "Bearer " + accessToken;
                            AsyncTask<Void, Void, RecordUrlTO> task = new AsyncTask<Void, Void, RecordUrlTO>() {
                                @Override
                                protected RecordUrlTO doInBackground(Void... params) {
                                    try {
                                        // Filling the parameters
                                        RecordUrl recordUrlParam = new RecordUrl();
                                        recordUrlParam.setRecordId(recordId);
                                        // The chunk is read when the task runs on the background
                                        // thread, not when getPlayBackRecordUrl is called. Any
                                        // change made to it in between is what gets sent.
                                        recordUrlParam.setBeginDate(chunk.getBeginDate());
                                        recordUrlParam.setEndDate(chunk.getEndDate());
                                        recordUrlParam.setUrlType(chunk.getUrlType());
                                        recordUrlParam.setComType(communicationType);

                                        // Preparing the gson and parse the input object to json string
                                        Gson gson = new GsonBuilder()
                                                .registerTypeAdapter(Date.class, new JsonDateSerializer())
                                                .create();
                                        String recordUrlParamString = gson.toJson(recordUrlParam);

                                        return RecordWSParsers.parseRecordUrlTO(VPRestClient.callPostRestWS(httpUrl,
                                                recordUrlParamString, bearerAuth));
                                    } catch (VPRestCallException e) {
                                        Log.e(TAG, "Error data will be parsed", e);
                                        ErrorParsers.parseError(e.getJsonData());
                                    } catch (IOException ex) {
                                        Log.e(TAG, "Could not call the WS : " + ex.getMessage(), ex);
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(RecordUrlTO recordUrlTO) {
                                    super.onPostExecute(recordUrlTO);
                                    // A null result, from either caught exception, maps to
                                    // onRecordChunksUrlRetrievedFailure; a non-null one is passed
                                    // through as is.
                                    if (recordUrlTO != null) {
                                        Log.v(TAG, "Record url retrieved successfully");
                                        callbackTarget.onRecordChunksUrlRetrievedSuccessfully(recordUrlTO);
                                    } else {
                                        Log.v(TAG, "Record url couldn't be retrieved");
                                        callbackTarget.onRecordChunksUrlRetrievedFailure();
                                    }
                                }
                            };
                            task.execute();
                            // Added for cancelTasks like the other tasks.
                            tasks.add(task);
                        } else {
                            // Logs out for a non-network authorization error; the listener hears
                            // nothing.
                            userManager.logout();
                        }
                    }
                });
    }

    /**
     * The entry point function to get the records of the provided organizations.
     * The records are fetched once the network state receiver reports the network as available.
     */
    public void getRecords(List<Long> organizationIds, GetRecordListListener callbackTarget) {
        // Replaces the listener and ids of any earlier call. organizationIds must not be null,
        // because ArrayList.addAll throws NullPointerException on null.
        this.recordListListener = callbackTarget;

        this.orgIds.clear();
        this.orgIds.addAll(organizationIds);

        // No request starts here. fetchRecords runs only when the receiver calls networkAvailable
        // on this listener.
        this.networkStateReceiver.addListener(this);
    }

    /*
    NetworkStateReceiverListener methods
     */

    @Override
    public void networkAvailable() {
        // Uses the ids and listener saved by the last getRecords call. Each availability
        // notification received while registered starts a new fetch and a new task.
        fetchRecords(this.orgIds, this.recordListListener);
    }

    @Override
    public void networkUnavailable() {
        // Reports the lost network through the same error callback as a failed fetch. Running
        // tasks are not cancelled and the registration is kept.
        this.recordListListener.handleRecordsListError(R.string.no_network_connection);
    }

    /**
     * Get the list of records for all authorized organizations.
     */
    public void getRecords(final GetRecordListListener callbackTarget) {
        this.recordListListener = callbackTarget;
        // With orgIds empty, fetchRecords adds no organizationId parameter and calls the bare
        // records URL.
        this.orgIds.clear();

        this.networkStateReceiver.addListener(this);
    }
}

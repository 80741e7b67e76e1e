/*
 * Sends authenticated requests to the server's camera API and hands each parsed answer back to a
 * listener supplied by the caller. Each request method except getCamera builds its URL from the
 * server address held by RestClientManager and obtains a fresh access token. It then starts an
 * AsyncTask that calls VPRestClient on a worker thread, parses the reply and reports the result
 * from onPostExecute. getCamera only stores the camera id and listener and registers for
 * network-state reports; the fetch or the no-network failure happens when the receiver calls back.
 * Every started task goes into one shared set, so cancelTasks can cancel them all and unregister
 * from the receiver.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.R;
import com.tellelin.android.VPApplication;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.CameraTimelineTO;
import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.data.OverlayTO;
import com.tellelin.android.data.PlayBackChunkTO;
import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.data.RecordUrlTO;
import com.tellelin.android.data.RecordingTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkStateReceiver;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.input.CameraPermanentRecordChunks;
import com.tellelin.android.network.rest.input.CameraPermanentRecordUrl;
import com.tellelin.android.network.rest.input.CameraTimeline;
import com.tellelin.android.network.rest.parsers.CameraWSParsers;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.parsers.JsonDateSerializer;
import com.tellelin.android.network.rest.parsers.RecordWSParsers;
import com.tellelin.android.network.rest.responses.data.BaseResponse;
import com.tellelin.android.network.rest.responses.listeners.ActivateOutputWSListener;
import com.tellelin.android.network.rest.responses.listeners.GetCameraListener;
import com.tellelin.android.network.rest.responses.listeners.GetLiveStreamListener;
import com.tellelin.android.network.rest.responses.listeners.GetPermanentRecordListener;
import com.tellelin.android.network.rest.responses.listeners.GetTimelineListener;
import com.tellelin.android.network.rest.responses.listeners.OutputURLWSListener;
import com.tellelin.android.network.rest.responses.listeners.OverlayWSListener;
import com.tellelin.android.player.RecordingServiceListener;
import com.tellelin.android.ptz.PTZServiceListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

/**
 * Acts as a listener of the application's NetworkStateReceiver, and that registration is what
 * drives getCamera; the other requests call the server without checking the network state first.
 */
public class CameraWSAsyncTasks
        implements NetworkStateReceiver.NetworkStateReceiverListener {

    private static final String TAG = "CameraWSAsyncTasks";

    private UserManager userManager;
    private RestClientManager restClientManager;
    /**
     * Holds every AsyncTask started by this instance so cancelTasks can cancel them. Each task is
     * added right after execute, and only cancelTasks empties the set, so finished tasks stay in
     * it until then.
     */
    private Set<AsyncTask> tasks;
    /**
     * Shared receiver taken from the application object; getCamera adds this instance to it and
     * cancelTasks removes it again.
     */
    private NetworkStateReceiver networkStateReceiver;

    // camera request kept until the network state is reported
    private long cameraId;
    /**
     * Each getCamera call overwrites this listener and cameraId. If a second call comes before the
     * network state is reported, only the latest id and listener are served; networkAvailable and
     * networkUnavailable both read them.
     */
    private GetCameraListener cameraListener;

    /**
     * Only application-level objects are kept; no field holds the passed context itself. The
     * server address and login state are read again through the managers at every request, not
     * cached here.
     */
    public CameraWSAsyncTasks(Context context) {
        restClientManager = RestClientManager.getInstance(context);
        userManager = UserManager.getInstance(context);
        // The application context must be a VPApplication, otherwise this cast throws
        // ClassCastException during construction.
        networkStateReceiver =
                ((VPApplication) context.getApplicationContext()).getNetworkStateReceiver();
        tasks = new HashSet<AsyncTask>();
    }

    // ---------------------------
    // Camera methods
    // ---------------------------

    /*
     * Async tasks
     */
    private void fetchCamera(final long cameraId, final GetCameraListener callbackTarget) {
        // Performs the real camera fetch once networkAvailable fires for getCamera. Failures reach
        // the listener as onCameraRetrievedFailure with a string resource id. An authorization
        // failure instead logs the user out and leaves the listener with no callback at all.
        Log.v(TAG, "getCamera for camera id : " + cameraId);
        // The id is appended directly after the cameras segment, so with camera id 42 the path
        // after the server address is /vms-portal/vms-api/v1/cameras/42.
        final String urlString =
                String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/" + cameraId);
        Log.v(TAG, "url for getting camera : " + urlString);

        // HttpUrl.parse returns null for text it cannot read as an HTTP or HTTPS URL, for example
        // a server address without a scheme. That case fails at once below, on the calling thread,
        // with no token refresh and no task started.
        final HttpUrl url = HttpUrl.parse(urlString);
        if (null == url) {
            callbackTarget.onCameraRetrievedFailure(R.string.libvlc_create_problem);
        } else {
            // A token refresh needs both the stored AuthState and the authorization service. If
            // either is missing, the user is logged out and the listener is never called.
            if (userManager.getAuthState() != null && userManager.getAuthService() != null) {
                // AppAuth refreshes the access token first when it has expired, then runs the
                // action below with the current tokens or with the exception that stopped the
                // refresh.
                userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(),
                        new AuthState.AuthStateAction() {
                            @Override
                            public void execute(String accessToken, String idToken,
                                                AuthorizationException ex) {
                                // Only authorization errors other than a network error lead to
                                // logout. A network error during the refresh keeps the session,
                                // and the request below is still attempted with the token passed
                                // in.
                                if (ex != null
                                        && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                                    userManager.logout();
                                } else {
                                    // The access token is turned into a bearer credential string
                                    // that VPRestClient receives together with the URL.
                                    final String authHeader = "Bearer " + accessToken;

                                    // The type parameters mean no input, no progress updates and a
                                    // CameraTO result. doInBackground runs on a worker thread and
                                    // its return value is handed to onPostExecute on the main
                                    // thread, which is where the listener is called.
                                    AsyncTask<Void, Void, CameraTO> task =
                                            new AsyncTask<Void, Void, CameraTO>() {

                                                @Override
                                                protected CameraTO doInBackground(Void... params) {
                                                    // Stays null unless both the call and the parse
                                                    // succeed; onPostExecute turns that null into the
                                                    // failure callback.
                                                    CameraTO result = null;

                                                    try {
                                                        String responseFromServer = VPRestClient.callRestWS(url, authHeader);
                                                        result = CameraWSParsers.parseGetCameraResponse(responseFromServer);
                                                    } catch (VPRestCallException e) {
                                                        // A server error carries JSON error data that
                                                        // ErrorParsers reads. result is still left null, so
                                                        // the caller sees the same generic failure as for
                                                        // any other problem.
                                                        Log.e(TAG, "Error data will be parsed", e);
                                                        ErrorParsers.parseError(e.getJsonData());
                                                    } catch (IOException e) {
                                                        // I/O failures of the call end here and likewise
                                                        // leave result null.
                                                        Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                                                    }

                                                    return result;
                                                }

                                                @Override
                                                protected void onPostExecute(CameraTO cameraTO) {
                                                    super.onPostExecute(cameraTO);

                                                    // cameraTO is null after every caught failure, so
                                                    // server errors and I/O errors reach the listener as
                                                    // the same string resource id.
                                                    if (cameraTO != null) {
                                                        Log.v(TAG, "Camera " + cameraId + " retrieved successfully");
                                                        callbackTarget.onCameraRetrievedSuccessfully(cameraTO);
                                                    } else {
                                                        Log.v(TAG, "Camera " + cameraId + " couldn't be retrieved");
                                                        callbackTarget.onCameraRetrievedFailure(R.string.libvlc_create_problem);
                                                    }
                                                }
                                            };

                                    // Recording the task lets cancelTasks stop it later. A
                                    // cancelled AsyncTask skips onPostExecute, so a cancelled
                                    // fetch reports nothing to the listener.
                                    task.execute();
                                    tasks.add(task);
                                }
                            }
                        });
            } else {
                userManager.logout();
            }
        }
    }

    /**
     * Does not contact the server itself: it stores the request and subscribes to the network
     * receiver. The fetch then starts from networkAvailable, or a no-network failure comes from
     * networkUnavailable, whenever the receiver reports.
     */
    public void getCamera(final long cameraId, final GetCameraListener callbackTarget) {
        this.cameraId = cameraId;
        cameraListener = callbackTarget;

        // The registration stays in place until cancelTasks removes it, and networkAvailable
        // fetches whatever id is stored at each report it receives.
        networkStateReceiver.addListener(this);
    }

    /**
     * This method is used to get the live stream of a camera
     */
    public void getLiveStreamWithToken(final long cameraId, final CameraURLType protocol,
                                       final String token,
                                       final GetLiveStreamListener callbackTarget) {
        // Requests the live-stream description of one camera for one protocol, with the caller's
        // token string placed in the path. The listener gets the parsed LiveStreamCameraTO or a
        // failure call that carries no detail.
        Log.v(TAG, "getLiveStream for camera id : " + cameraId);
        // Three placeholders are filled in order. With camera 5, a protocol whose toString gives P
        // and token T, the path ends /cameras/live-stream/5/P/T. This method inserts the token as
        // given, without encoding it.
        final String urlString = String.format(restClientManager.getServerURL()
                        + "/vms-portal/vms-api/v1/cameras/live-stream/%s/%s/%s", cameraId, protocol.toString(),
                token);
        Log.v(TAG, "url for getting livre stream : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        // Unlike fetchCamera, the token refresh is delegated to UserManager, so its handling of a
        // missing auth state applies here.
        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(String accessToken, String idToken,
                                        AuthorizationException ex) {
                        // Same rule as in fetchCamera: an authorization error other than a network
                        // error logs out, and the listener gets no callback.
                        if (ex != null
                                && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                        } else {
                            final String authHeader = "Bearer " + accessToken;

                            AsyncTask<Void, Void, LiveStreamCameraTO> task =
                                    new AsyncTask<Void, Void, LiveStreamCameraTO>() {

                                        @Override
                                        protected LiveStreamCameraTO doInBackground(Void... params) {
                                            LiveStreamCameraTO result = null;

                                            try {
                                                String responseFromServer =
                                                        VPRestClient.callRestWS(url, authHeader);
                                                // Parses the server text into a LiveStreamCameraTO;
                                                // a caught call failure skips this line and leaves
                                                // result null.
                                                result =
                                                        CameraWSParsers.parseGetLiveStreamURLResponse(responseFromServer);
                                            } catch (VPRestCallException e) {
                                                Log.e(TAG, "Error data will be parsed", e);
                                                ErrorParsers.parseError(e.getJsonData());
                                            } catch (IOException e) {
                                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                                            }

                                            return result;
                                        }

                                        @Override
                                        protected void onPostExecute(LiveStreamCameraTO result) {
                                            super.onPostExecute(result);

                                            // A null result means the call or the parse did not
                                            // complete. onLiveStreamRetrievedFailure takes no
                                            // argument, so the cause appears only in the log.
                                            if (result != null) {
                                                Log.v(TAG, "Live stream retrieved successfully");
                                                callbackTarget.onLiveStreamRetrievedSuccessfully(result);
                                            } else {
                                                Log.v(TAG, "Live stream list couldn't be retrieved");
                                                callbackTarget.onLiveStreamRetrievedFailure();
                                            }
                                        }
                                    };

                            task.execute();
                            tasks.add(task);
                        }
                    }
                });
    }

    /**
     * call get playable permanent record
     */
    public void getPlayBackPermanentRecord(final long cameraId, final RecordTO record,
                                           final Csts.CommunicationType comType,
                                           final List<CameraURLType> urlTypes,
                                           final GetPermanentRecordListener callbackTarget) {
        // Asks the server for the playable chunks of a permanent record between the record's begin
        // and end, limited to the given URL types and communication type. The request is a JSON
        // POST body rather than path parameters. Completion is reported only through
        // onPermanentRecordRetrievedSuccessfully.
        Log.v(TAG, "get permanent record for camera " + cameraId);
        // The URL is fixed; the camera and the time range travel in the body built in
        // doInBackground.
        final String urlString = String.format(
                restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/permanent-record");
        Log.v(TAG, "url for get permanent record : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(String accessToken, String idToken,
                                        AuthorizationException ex) {
                        if (ex != null
                                && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                        } else {
                            final String authHeader = "Bearer " + accessToken;

                            AsyncTask<Void, Void, RecordChunksTO> task =
                                    new AsyncTask<Void, Void, RecordChunksTO>() {

                                        @Override
                                        protected RecordChunksTO doInBackground(Void... params) {

                                            RecordChunksTO result = null;

                                            try {
                                                // The request body is built on the worker thread
                                                // from the captured arguments. The caller should not
                                                // change the record or the URL type list until the
                                                // task has run, or the changed values are sent.
                                                CameraPermanentRecordChunks recordChunks =
                                                        new CameraPermanentRecordChunks();
                                                recordChunks.setCameraId(cameraId);
                                                // The record's begin and end values are wrapped in
                                                // Date objects so that JsonDateSerializer,
                                                // registered below for Date, decides how they are
                                                // written in the JSON.
                                                recordChunks.setBeginDate(new Date(record.getBeginDate()));
                                                recordChunks.setEndDate(new Date(record.getEndDate()));
                                                recordChunks.setUrlTypes(urlTypes);
                                                recordChunks.setComType(comType);

                                                // A new Gson is built for each request with
                                                // JsonDateSerializer registered for Date, so every
                                                // Date field of the body is written by that
                                                // serializer instead of Gson's default date format.
                                                String json =
                                                        new GsonBuilder()
                                                                .registerTypeAdapter(Date.class, new JsonDateSerializer())
                                                                .create()
                                                                .toJson(recordChunks);

                                                // Perform call
                                                String responseFromServer =
                                                        VPRestClient.callPostRestWS(url, json, authHeader);
                                                // Turns the reply into a RecordChunksTO. Any caught
                                                // failure before this line leaves result null.
                                                result =
                                                        RecordWSParsers.parseGetPlayBackRecordChunksResponse(responseFromServer);

                                            } catch (VPRestCallException e) {
                                                Log.e(TAG, "Error data will be parsed", e);
                                                ErrorParsers.parseError(e.getJsonData());
                                            } catch (IOException e) {
                                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                                            }

                                            return result;
                                        }

                                        @Override
                                        protected void onPostExecute(RecordChunksTO result) {
                                            super.onPostExecute(result);
                                            Log.v(TAG, "Record retrieved successfully");
                                            // This is called even when result is null after a
                                            // failed call, so the listener must treat a null
                                            // RecordChunksTO as a failure.
                                            callbackTarget.onPermanentRecordRetrievedSuccessfully(result);
                                        }
                                    };

                            task.execute();
                            tasks.add(task);
                        }
                    }
                });
    }

    /**
     * call get playable permanent record url
     */
    public void getPlayBackPermanentRecordUrl(final long cameraId, final PlayBackChunkTO chunk,
                                              final Csts.CommunicationType comType, final GetPermanentRecordListener callbackTarget) {
        // Asks for the stream URL of one playback chunk, sending the camera id, the chunk's URL
        // type, its begin and end, and the communication type as JSON. As with the chunk list, a
        // failed call reaches the listener's success method with a null RecordUrlTO.
        Log.v(TAG, "get permanent record url for camera " + cameraId);
        final String urlString = String
                .format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/permanent-record/stream");
        Log.v(TAG, "url for get permanent record url : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(String accessToken, String idToken,
                                        AuthorizationException ex) {
                        if (ex != null
                                && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                        } else {
                            final String authHeader = "Bearer " + accessToken;

                            AsyncTask<Void, Void, RecordUrlTO> task =
                                    new AsyncTask<Void, Void, RecordUrlTO>() {

                                        @Override
                                        protected RecordUrlTO doInBackground(Void... params) {

                                            RecordUrlTO result = null;

                                            try {
                                                CameraPermanentRecordUrl recordUrl =
                                                        new CameraPermanentRecordUrl();

                                                recordUrl.setCameraId(cameraId);
                                                // The chunk's URL type and dates are passed on as
                                                // they are, whereas getPlayBackPermanentRecord wraps
                                                // the record's values in new Date objects.
                                                recordUrl.setUrlType(chunk.getUrlType());
                                                recordUrl.setBeginDate(chunk.getBeginDate());
                                                recordUrl.setEndDate(chunk.getEndDate());
                                                recordUrl.setComType(comType);

                                                // Dates in this body go through the same
                                                // JsonDateSerializer as the chunk list request, so
                                                // both requests write dates in one format.
                                                String json =
                                                        new GsonBuilder()
                                                                .registerTypeAdapter(Date.class, new JsonDateSerializer())
                                                                .create()
                                                                .toJson(recordUrl);

                                                // Perform call
                                                String responseFromServer =
                                                        VPRestClient.callPostRestWS(url, json, authHeader);

                                                // Reads the reply into a RecordUrlTO; result stays
                                                // null after any caught failure.
                                                result = RecordWSParsers.parseRecordUrlTO(responseFromServer);

                                            } catch (VPRestCallException e) {
                                                Log.e(TAG, "Error data will be parsed", e);
                                                ErrorParsers.parseError(e.getJsonData());
                                            } catch (IOException e) {
                                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                                            }

                                            return result;
                                        }

                                        @Override
                                        protected void onPostExecute(RecordUrlTO result) {
                                            super.onPostExecute(result);
                                            Log.v(TAG, "Permanent record url retrieved successfully");
                                            // The listener must handle a null result here too.
                                            callbackTarget.onPermanentRecordUrlRetrievedSuccessfully(result);
                                        }
                                    };

                            task.execute();
                            tasks.add(task);
                        }
                    }
                });
    }

    @Override
    public void networkAvailable() {
        // The NetworkStateReceiver fires this after getCamera has registered this instance. It
        // fetches with the id and listener stored by the latest getCamera call.
        fetchCamera(cameraId, cameraListener);
    }

    @Override
    public void networkUnavailable() {
        // Reports the no-network string resource without calling the server. cameraListener is
        // only set by getCamera, so this callback relies on getCamera having run before.
        cameraListener.onCameraRetrievedFailure(R.string.no_network_connection);
    }

    /* ------------------
     *      Timeline
     * ------------------*/

    public void getTimeline(final CameraTO camera, final Date start, final Date end,
                            final List<CameraURLType> protocols, final GetTimelineListener callbackTarget) {
        // Fetches the timeline of one camera between start and end for the given protocols by
        // posting a CameraTimeline body. Completion is reported only through
        // onTimelineRetrievedSuccessfully, whose timeline is null when the call failed.
        Log.v(TAG, "getTimeline for camera " + camera.getCameraId());
        final String urlString =
                String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/cameras/timeline");
        Log.v(TAG, "url for getting timeline : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(String accessToken, String idToken,
                                        AuthorizationException ex) {
                        if (ex != null
                                && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                        } else {
                            final String authHeader = "Bearer " + accessToken;

                            AsyncTask<Void, Void, CameraTimelineTO> task =
                                    new AsyncTask<Void, Void, CameraTimelineTO>() {

                                        @Override
                                        protected CameraTimelineTO doInBackground(Void... params) {

                                            CameraTimelineTO result = null;

                                            try {
                                                CameraTimeline timeline = new CameraTimeline();
                                                // CameraTimeline takes a list of cameras;
                                                // Arrays.asList wraps the single camera id, so the
                                                // body names exactly one camera.
                                                timeline.setCameras(Arrays.asList(camera.getCameraId()));
                                                timeline.setStart(start);
                                                timeline.setEnd(end);
                                                timeline.setUrlTypes(protocols);

                                                String json =
                                                        new GsonBuilder()
                                                                .registerTypeAdapter(Date.class, new JsonDateSerializer())
                                                                .create().toJson(timeline);

                                                // Perform call
                                                String responseFromServer =
                                                        VPRestClient.callPostRestWS(url, json, authHeader);
                                                // Parses the reply into a CameraTimelineTO; a caught
                                                // failure leaves result null.
                                                result = CameraWSParsers.parseGetTimelineResponse(responseFromServer);

                                            } catch (VPRestCallException e) {
                                                Log.e(TAG, "Error data will be parsed", e);
                                                ErrorParsers.parseError(e.getJsonData());
                                            } catch (IOException e) {
                                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                                            }

                                            return result;
                                        }

                                        @Override
                                        protected void onPostExecute(CameraTimelineTO result) {
                                            super.onPostExecute(result);
                                            Log.v(TAG, "Timeline retrieved successfully");
                                            // start and end are handed back as captured, so the
                                            // listener receives the window it asked for even when
                                            // result is null.
                                            callbackTarget.onTimelineRetrievedSuccessfully(result, start, end);
                                        }
                                    };

                            task.execute();
                            tasks.add(task);
                        }
                    }
                });
    }

    /* -----------------------
     *      PTZ management
     * ----------------------*/

    /**
     * Pan and tilt move ContinuousPantTiltMove
     */
    public void continuousPanTiltMove(final long cameraId, final int panSpeed, final int tiltSpeed,
                                      final PTZServiceListener callback) {
        // Sends a continuous pan and tilt command with both speeds in the query string. The
        // listener hears true only when the reply holds a message.
        Log.v(TAG, "PTZ move for camera " + cameraId);
        // String.valueOf turns the speeds into decimal text before formatting. With camera 12,
        // panSpeed -3 and tiltSpeed 0, the path ends
        // /cameras/continuouspantiltmove/12?panspeed=-3&tiltspeed=0.
        final String urlString = String.format(
                restClientManager.getServerURL()
                        + "/vms-portal/vms-api/v1/cameras/continuouspantiltmove/%s?panspeed=%s&tiltspeed=%s",
                cameraId, String.valueOf(panSpeed), String.valueOf(tiltSpeed));
        Log.v(TAG, "url for ptz : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(String accessToken, String idToken,
                                        AuthorizationException ex) {
                        if (ex != null
                                && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                        } else {
                            final String authHeader = "Bearer " + accessToken;

                            // The result string is the reply's message text, which serves only as
                            // a success marker.
                            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

                                @Override
                                protected String doInBackground(Void... voids) {

                                    String result = null;

                                    try {
                                        // Perform call
                                        String responseFromServer = VPRestClient.callRestWS(url, authHeader);

                                        // Success means a non-null message in the BaseResponse. A
                                        // response without one, an empty or a malformed answer
                                        // reports false, just like a failed call.
                                        Gson gson = new Gson();
                                        BaseResponse baseResponse =
                                                gson.fromJson(responseFromServer, BaseResponse.class);
                                        result = baseResponse == null ? null : baseResponse.getMessage();

                                    } catch (JsonParseException e) {
                                        // JsonParseException also covers Gson's syntax errors. A
                                        // reply that is not valid JSON therefore yields a null
                                        // result and a false callback instead of an uncaught
                                        // exception on the worker thread.
                                        Log.e(TAG, "Could not parse the answer : " + e.getMessage(), e);
                                    } catch (VPRestCallException e) {
                                        Log.e(TAG, "Error data will be parsed", e);
                                        ErrorParsers.parseError(e.getJsonData());
                                    } catch (IOException e) {
                                        Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                                    }

                                    return result;
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    super.onPostExecute(result);
                                    // Only the presence of a message matters; its text is not
                                    // handed to the listener, which receives true or false.
                                    if (result != null) {
                                        Log.v(TAG, "PTZ action done successfully");
                                        callback.onPTZCommandExecuted(true);
                                    } else {
                                        Log.v(TAG, "PTZ action can't be processed");
                                        callback.onPTZCommandExecuted(false);
                                    }
                                }
                            };

                            task.execute();
                            tasks.add(task);
                        }
                    }
                });
    }

    /**
     * Center the camera on a point of the image
     */
    public void panTiltMoveCenter(final long cameraId, final int xCoordinate, final int yCoordinate,
                                  final int imageWidth, final int imageHeight, final PTZServiceListener callback) {
        // Asks the server to center the camera on a point of the image, sending the point together
        // with the image width and height. Success follows the same message rule as
        // continuousPanTiltMove.
        Log.v(TAG, "PTZ center for camera " + cameraId);
        // With camera 7 and point (320, 240) in a 640 by 480 image, the path ends
        // /cameras/center/7?xCoordinate=320&yCoordinate=240&imageWidth=640&imageHeight=480.
        final String urlString = String.format(
                restClientManager.getServerURL()
                        + "/vms-portal/vms-api/v1/cameras/center/%s?xCoordinate=%s&yCoordinate=%s&imageWidth=%s&imageHeight=%s",
                cameraId,
                String.valueOf(xCoordinate), String.valueOf(yCoordinate), String.valueOf(imageWidth),
                String.valueOf(imageHeight));
        Log.v(TAG, "url for ptz : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(String accessToken, String idToken,
                                        AuthorizationException ex) {
                        if (ex != null
                                && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                        } else {
                            final String authHeader = "Bearer " + accessToken;

                            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

                                @Override
                                protected String doInBackground(Void... voids) {

                                    String result = null;

                                    try {
                                        // Perform call
                                        String responseFromServer = VPRestClient.callRestWS(url, authHeader);

                                        // A default Gson reads the reply into BaseResponse. A
                                        // non-null message means true; an empty reply, a missing
                                        // message or a parse error means false.
                                        Gson gson = new Gson();
                                        BaseResponse baseResponse =
                                                gson.fromJson(responseFromServer, BaseResponse.class);
                                        result = baseResponse == null ? null : baseResponse.getMessage();

                                    } catch (JsonParseException e) {
                                        Log.e(TAG, "Could not parse the answer : " + e.getMessage(), e);
                                    } catch (VPRestCallException e) {
                                        Log.e(TAG, "Error data will be parsed", e);
                                        ErrorParsers.parseError(e.getJsonData());
                                    } catch (IOException e) {
                                        Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                                    }

                                    return result;
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    super.onPostExecute(result);
                                    // true or false here depends only on whether a message came
                                    // back, never on its text.
                                    if (result != null) {
                                        Log.v(TAG, "PTZ action done successfully");
                                        callback.onPTZCommandExecuted(true);
                                    } else {
                                        Log.v(TAG, "PTZ action can't be processed");
                                        callback.onPTZCommandExecuted(false);
                                    }
                                }
                            };

                            task.execute();
                            tasks.add(task);
                        }
                    }
                });
    }

    /**
     * Pan and tilt Zoom
     */
    public void panTiltMoveZoom(final long cameraId, final int zoomSpeed,
                                final PTZServiceListener callback) {
        // Sends a continuous zoom command with one speed value. Success is judged exactly as for
        // the pan and tilt commands.
        Log.v(TAG, "PTZ zoom for camera " + cameraId);
        // With camera 3 and zoomSpeed 2, the path ends /cameras/continuouszoommove/3?zoomspeed=2.
        // A negative speed keeps its minus sign, giving zoomspeed=-2.
        final String urlString = String.format(
                restClientManager.getServerURL()
                        + "/vms-portal/vms-api/v1/cameras/continuouszoommove/%s?zoomspeed=%s", cameraId,
                String.valueOf(zoomSpeed));
        Log.v(TAG, "url for ptz : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(String accessToken, String idToken,
                                        AuthorizationException ex) {
                        if (ex != null
                                && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                        } else {
                            final String authHeader = "Bearer " + accessToken;

                            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

                                @Override
                                protected String doInBackground(Void... voids) {

                                    String result = null;

                                    try {
                                        // Perform call
                                        String responseFromServer = VPRestClient.callRestWS(url, authHeader);

                                        Gson gson = new Gson();
                                        BaseResponse baseResponse =
                                                gson.fromJson(responseFromServer, BaseResponse.class);
                                        result = baseResponse == null ? null : baseResponse.getMessage();

                                    } catch (JsonParseException e) {
                                        Log.e(TAG, "Could not parse the answer : " + e.getMessage(), e);
                                    } catch (VPRestCallException e) {
                                        Log.e(TAG, "Error data will be parsed", e);
                                        ErrorParsers.parseError(e.getJsonData());
                                    } catch (IOException e) {
                                        Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                                    }

                                    return result;
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    super.onPostExecute(result);
                                    if (result != null) {
                                        Log.v(TAG, "PTZ action done successfully");
                                        callback.onPTZCommandExecuted(true);
                                    } else {
                                        Log.v(TAG, "PTZ action can't be processed");
                                        callback.onPTZCommandExecuted(false);
                                    }
                                }
                            };

                            task.execute();
                            tasks.add(task);
                        }
                    }
                });
    }

    /**
     * Get an audio output url to send audio to the camera
     */
    public void getAudioOutputURL(final long cameraId, final OutputURLWSListener callbackTarget) {
        // The parser yields a plain String, and a null result maps to
        // onAudioOutputURLRetrievedFailure, which carries no detail.
        Log.v(TAG, "getAudioOutputURL for camera id : " + cameraId);
        // With camera 9, the path ends /cameras/audio/9/output/url.
        final String urlString = String.format(restClientManager.getServerURL()
                + "/vms-portal/vms-api/v1/cameras/audio/%s/output/url", cameraId);
        Log.v(TAG, "url for getting the audio output url : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(String accessToken, String idToken,
                                        AuthorizationException ex) {
                        if (ex != null
                                && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                        } else {
                            final String authHeader = "Bearer " + accessToken;

                            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

                                @Override
                                protected String doInBackground(Void... params) {
                                    String result = null;

                                    try {
                                        String responseFromServer = VPRestClient.callRestWS(url, authHeader);
                                        // Extracts the URL text from the reply; the returned
                                        // String goes to the listener as it is.
                                        result =
                                                CameraWSParsers.parseGetAudioOutputURLResponse(responseFromServer);
                                    } catch (VPRestCallException e) {
                                        Log.e(TAG, "Error data will be parsed", e);
                                        ErrorParsers.parseError(e.getJsonData());
                                    } catch (IOException e) {
                                        Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                                    }

                                    return result;
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    super.onPostExecute(result);

                                    if (result != null) {
                                        Log.v(TAG, "Audio output url retrieved successfully");
                                        callbackTarget.onAudioOutputURLRetrievedSuccesfully(result);
                                    } else {
                                        Log.v(TAG, "Audio output url couldn't be retrieved");
                                        callbackTarget.onAudioOutputURLRetrievedFailure();
                                    }
                                }
                            };

                            task.execute();
                            tasks.add(task);
                        }
                    }
                });
    }

    /**
     * Active an audio/video output at the camera to send audio/video to the camera
     */
    public void activateCameraOutput(final long cameraId,
                                     final ActivateOutputWSListener callbackTarget) {
        // Asks the server to activate the camera's output; the parser reduces the reply to a
        // boolean.
        Log.v(TAG, "activateCameraOutput for camera id : " + cameraId);
        // With camera 4, the path ends /cameras/activate-output/4.
        final String urlString = String.format(restClientManager.getServerURL()
                + "/vms-portal/vms-api/v1/cameras/activate-output/%s", cameraId);
        Log.v(TAG, "url for activating output : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);
        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(String accessToken, String idToken,
                                        AuthorizationException ex) {
                        if (ex != null
                                && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                        } else {
                            final String authHeader = "Bearer " + accessToken;
                            // doInBackground returns an autoboxed primitive boolean. The Boolean
                            // reaching onPostExecute is therefore never null, and unboxing it in
                            // the if statement cannot throw.
                            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    // Starts false, so every caught failure reports failure. The
                                    // parser's answer replaces it only when both the call and the
                                    // parse complete.
                                    boolean result = false;

                                    try {
                                        String responseFromServer = VPRestClient.callRestWS(url, authHeader);
                                        result =
                                                CameraWSParsers.parseActivateOutputResponse(responseFromServer);
                                    } catch (VPRestCallException e) {
                                        Log.e(TAG, "Error data will be parsed", e);
                                        ErrorParsers.parseError(e.getJsonData());
                                    } catch (IOException e) {
                                        Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                                    }

                                    return result;
                                }

                                @Override
                                protected void onPostExecute(final Boolean result) {
                                    super.onPostExecute(result);

                                    if (result) {
                                        Log.v(TAG, "Output activated successfully");
                                        callbackTarget.onOutputActivatedSuccesfully();
                                    } else {
                                        Log.v(TAG, "Output couldn't be activated");
                                        callbackTarget.onOutputActivatedFailure();
                                    }
                                }
                            };

                            task.execute();
                            tasks.add(task);
                        }
                    }
                });
    }

    /**
     * Get an overlay by its ID
     *
     * @param overlayId the ID of the overlay to get
     */
    public void getOverlayById(final long overlayId, final OverlayWSListener callbackTarget) {
        // The listener gets the parsed OverlayTO or a failure call without detail. Authorization
        // errors follow the same logout rule as the camera requests.
        Log.v(TAG, "getOverlayById for overlay id : " + overlayId);
        // The id here is an overlay id, not a camera id. With overlay 15, the path ends
        // /cameras/overlay/15.
        final String urlString = String.format(restClientManager.getServerURL()
                + "/vms-portal/vms-api/v1/cameras/overlay/%s", overlayId);
        Log.v(TAG, "url for getting the overlay : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(String accessToken, String idToken,
                                        AuthorizationException ex) {
                        if (ex != null
                                && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                        } else {
                            final String authHeader = "Bearer " + accessToken;

                            AsyncTask<Void, Void, OverlayTO> task =
                                    new AsyncTask<Void, Void, OverlayTO>() {

                                        @Override
                                        protected OverlayTO doInBackground(Void... params) {

                                            OverlayTO result = null;

                                            try {
                                                String responseFromServer = VPRestClient.callRestWS(url, authHeader);
                                                result =
                                                        CameraWSParsers.parseGetOverlayResponse(responseFromServer);
                                            } catch (VPRestCallException e) {
                                                Log.e(TAG, "Error data will be parsed", e);
                                                ErrorParsers.parseError(e.getJsonData());
                                            } catch (IOException e) {
                                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                                            }

                                            return result;
                                        }

                                        @Override
                                        protected void onPostExecute(OverlayTO result) {
                                            super.onPostExecute(result);

                                            if (result != null) {
                                                Log.v(TAG, "Overlay retrieved successfully");
                                                callbackTarget.onGetOverlaySuccesfully(result);
                                            } else {
                                                Log.v(TAG, "Overlay couldn't be retrieved");
                                                callbackTarget.onGetOverlayFailure();
                                            }
                                        }
                                    };

                            task.execute();
                            tasks.add(task);
                        }
                    }
                });
    }

    /**
     * Cancel the running AsyncTasks
     */
    public void cancelTasks() {
        // Unregistering first stops network reports from reaching this instance, so a getCamera
        // still waiting for one gets no callback.
        networkStateReceiver.removeListener(this);

        if (tasks != null) {
            for (AsyncTask task : tasks) {
                // cancel(true) also interrupts the worker thread of a running task. A cancelled
                // AsyncTask calls onCancelled instead of onPostExecute, so no listener hears back
                // from these tasks; tasks that already finished are unaffected.
                task.cancel(true);
            }

            // After clearing, the instance keeps working: later requests add their tasks to the
            // same, now empty, set.
            tasks.clear();
        }
    }

    /**
     * Start a recording for a camera
     */
    public void startRecording(final long cameraId,
                               final RecordingServiceListener callbackTarget) {
        // Asks the server to start recording for the camera. Only whether a RecordingTO came back
        // matters, and the listener gets handleRecordStart with true or false.
        Log.v(TAG, "startRecording for camera id : " + cameraId);
        // With camera 6, the path ends /cameras/start-recording/6.
        final String urlString =
                String.format(restClientManager.getServerURL() +
                        "/vms-portal/vms-api/v1/cameras/start-recording/%s", cameraId);
        Log.v(TAG, "url for startRecording : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);
        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(String accessToken, String idToken,
                                        AuthorizationException ex) {
                        if (ex != null
                                && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                        } else {
                            final String authHeader = "Bearer " + accessToken;
                            AsyncTask<Void, Void, RecordingTO> task =
                                    new AsyncTask<Void, Void, RecordingTO>() {

                                        @Override
                                        protected RecordingTO doInBackground(Void... params) {
                                            RecordingTO result = null;

                                            try {
                                                String responseFromServer = VPRestClient.callRestWS(url, authHeader);
                                                // Start and stop share this parser. The parsed
                                                // object only decides between true and false; none
                                                // of its fields reach the listener.
                                                result =
                                                        CameraWSParsers.parseRecordingTOResponse(responseFromServer);
                                            } catch (VPRestCallException e) {
                                                Log.e(TAG, "Error data will be parsed", e);
                                                ErrorParsers.parseError(e.getJsonData());
                                            } catch (IOException e) {
                                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                                            }

                                            return result;
                                        }

                                        @Override
                                        protected void onPostExecute(final RecordingTO result) {
                                            super.onPostExecute(result);

                                            if (result != null) {
                                                Log.v(TAG, "startRecording successfull");
                                                callbackTarget.handleRecordStart(true);
                                            } else {
                                                Log.v(TAG, "startRecording error");
                                                callbackTarget.handleRecordStart(false);
                                            }
                                        }
                                    };

                            task.execute();
                            tasks.add(task);
                        }
                    }
                });
    }

    /**
     * Stop a recording for a camera
     */
    public void stopRecording(final long cameraId,
                              final RecordingServiceListener callbackTarget) {
        // Mirrors startRecording for the stop endpoint and reports through handleRecordStop
        // instead.
        Log.v(TAG, "stopRecording for camera id : " + cameraId);
        // With camera 6, the path ends /cameras/stop-recording/6.
        final String urlString =
                String.format(restClientManager.getServerURL() +
                        "/vms-portal/vms-api/v1/cameras/stop-recording/%s", cameraId);
        Log.v(TAG, "url for stopRecording : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);
        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(String accessToken, String idToken,
                                        AuthorizationException ex) {
                        if (ex != null
                                && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                        } else {
                            final String authHeader = "Bearer " + accessToken;
                            AsyncTask<Void, Void, RecordingTO> task =
                                    new AsyncTask<Void, Void, RecordingTO>() {

                                        @Override
                                        protected RecordingTO doInBackground(Void... params) {
                                            RecordingTO result = null;

                                            try {
                                                String responseFromServer = VPRestClient.callRestWS(url, authHeader);
                                                result =
                                                        CameraWSParsers.parseRecordingTOResponse(responseFromServer);
                                            } catch (VPRestCallException e) {
                                                Log.e(TAG, "Error data will be parsed", e);
                                                ErrorParsers.parseError(e.getJsonData());
                                            } catch (IOException e) {
                                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                                            }

                                            return result;
                                        }

                                        @Override
                                        protected void onPostExecute(final RecordingTO result) {
                                            super.onPostExecute(result);

                                            // false here means the call or the parse failed. A
                                            // logout after a token error produces no
                                            // handleRecordStop call at all.
                                            if (result != null) {
                                                Log.v(TAG, "stopRecording successfull");
                                                callbackTarget.handleRecordStop(true);
                                            } else {
                                                Log.v(TAG, "stopRecording error");
                                                callbackTarget.handleRecordStop(false);
                                            }
                                        }
                                    };

                            task.execute();
                            tasks.add(task);
                        }
                    }
                });
    }

}

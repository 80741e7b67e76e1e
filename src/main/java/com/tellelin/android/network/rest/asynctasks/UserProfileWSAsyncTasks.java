/*
 * Fetches the signed-in user's profile from the REST backend when connectivity is reported, and
 * stores it on the device. getCurrentUser keeps the listener and registers with the shared
 * NetworkStateReceiver. Each networkAvailable callback runs loadUser, which builds the URL, gets
 * fresh tokens from the AuthState and starts an AsyncTask that calls and parses the web service. A
 * successful load unregisters from the receiver, saves the user and tells the listener; a failed
 * load reports the no_currentuser message.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.R;
import com.tellelin.android.VPApplication;
import com.tellelin.android.data.UserDTO;
import com.tellelin.android.data.UserTO;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.login.UserChangedListener;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkStateReceiver;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.parsers.UserWSParsers;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

/**
 * Loads the current user profile once the network is reported available. It stays registered with
 * the network receiver until a load succeeds or cancelTasks is called, so each networkAvailable
 * call triggers a new request.
 */
public class UserProfileWSAsyncTasks implements NetworkStateReceiver.NetworkStateReceiverListener {

    private static final String TAG = "UserProfileWSAsyncTasks";

    private RestClientManager restClientManager;
    private UserManager userManager;

    /**
     * Each task started by loadUser is added here so cancelTasks can cancel it; finished tasks
     * stay in the set until cancelTasks clears it.
     */
    private Set<AsyncTask> tasks;

    private NetworkStateReceiver networkStateReceiver;
    /**
     * Set by getCurrentUser and read by both network callbacks, so getCurrentUser must run before
     * the receiver invokes them.
     */
    private UserChangedListener userChangeListener;

    public UserProfileWSAsyncTasks(Context context) {
        restClientManager = RestClientManager.getInstance(context);
        userManager = UserManager.getInstance(context);
        tasks = new HashSet<>();
        // The context's application object is cast to VPApplication, so this constructor only
        // works inside that application.
        networkStateReceiver = ((VPApplication)context.getApplicationContext()).getNetworkStateReceiver();
    }

    private void loadUser(final UserChangedListener callbackTarget) {
        Log.v(TAG, "getCurrentUser");
        StringBuilder urlBuilder = new StringBuilder(restClientManager.getServerURL());
        urlBuilder.append("/vms-portal/vms-api/v1/userprofile/current-user");
        Log.v(TAG, "url for getting current user : " + urlBuilder.toString());
        // HttpUrl.parse returns null for text it cannot read as an http or https URL, for example
        // a server URL without a scheme; the listener then gets no_currentuser and no request is
        // made.
        final HttpUrl httpUrl = HttpUrl.parse(urlBuilder.toString());
        if (httpUrl == null) {
            callbackTarget.onUserInfoUnavailable(R.string.no_currentuser);
            return;
        }

        final AuthState currentState = userManager.getAuthState();
        if (currentState == null) {
            callbackTarget.onUserInfoUnavailable(R.string.no_currentuser);
            return;
        }

        // The action runs once the tokens are fresh, with a refresh done first when needed, so the
        // request below is built inside that callback.
        currentState.performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null) {
                    // Only a network error lets the load go on; any other authorization failure
                    // logs the user out without notifying the listener.
                    if (ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                        userManager.logout();
                        return;
                    }
                }

                final String authHeader = "Bearer " + accessToken;

                AsyncTask<Void, Void, UserTO> getUserTask = new AsyncTask<Void, Void, UserTO>() {

                    @Override
                    protected UserTO doInBackground(Void... params) {
                        UserTO userTO = null;

                        try {
                            // Runs off the main thread; either caught exception leaves userTO
                            // null, which onPostExecute reports as unavailable.
                            userTO = UserWSParsers.parseUserTOResponse(VPRestClient.callRestWS(httpUrl, authHeader));
                        } catch (VPRestCallException exception) {
                            Log.e(TAG, "Error data will be parsed", exception);
                            ErrorParsers.parseError(exception.getJsonData());
                        } catch (IOException ioEx) {
                            Log.e(TAG, "Could not call the WS : " + ioEx.getMessage(), ioEx);
                        }

                        return userTO;
                    }

                    @Override
                    protected void onPostExecute(UserTO user) {
                        super.onPostExecute(user);
                        // onPostExecute runs on the main thread, so the listener is called there.
                        if (callbackTarget != null) {
                            if (user != null) {
                                // user has been loaded from the backend,
                                // so remove the listener for network changes
                                networkStateReceiver.removeListener(UserProfileWSAsyncTasks.this);
                                userManager.saveUserFromBackendOnDevice(new UserDTO(user));
                                callbackTarget.onUserInfoUpdated();
                            }
                            else {
                                callbackTarget.onUserInfoUnavailable(R.string.no_currentuser);
                            }
                        }
                    }
                };

                getUserTask.execute();
                // Recording the task lets cancelTasks stop it while it is still running.
                tasks.add(getUserTask);
            }
        });
    }

    public void cancelTasks() {
        // Unregistering first keeps networkAvailable from starting new tasks while existing ones
        // are cancelled; cancel(true) may interrupt a running doInBackground.
        networkStateReceiver.removeListener(this);
        if (tasks != null) {
            for (AsyncTask task : tasks) {
                task.cancel(true);
            }
            tasks.clear();
        }
    }

    public void getCurrentUser(final UserChangedListener userChangeListener) {
        this.userChangeListener = userChangeListener;
        networkStateReceiver.addListener(this);
    }

    @Override
    public void networkAvailable() {
        loadUser(userChangeListener);
    }

    @Override
    public void networkUnavailable() {
        // Registration is kept, so a later networkAvailable call retries the load.
        userChangeListener.onUserInfoUnavailable(R.string.no_network_connection);
    }
}

/*
 * Toggles a camera's people counter between closed, a live overlay of counts and a web page,
 * picking the overlay when the player's go live button is checked. In live mode, loadCounts gets
 * fresh tokens, fetches the counts on an AsyncTask and shows them, then posts refreshRunnable on
 * the main-thread handler, so each shown result schedules the next fetch five seconds later.
 * isLiveMode and isWebviewMode record which display is open. cancelOperations drops the pending
 * refresh and the running fetch, and resumeLiveMode restarts the chain.
 */
package com.tellelin.android.player.peopleCounter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.R;
import com.tellelin.android.data.AttendanceInfo;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.OccupancyAttendanceInfo;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.CameraWSParsers;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.player.PlayerFragment;
import com.tellelin.android.util.CameraHelper;

import java.io.IOException;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

/**
 * Opens the people counter of the camera: while the player is live, the counts over the video,
 * fetched again every few seconds; otherwise the people counter page in a web view.
 */
public class PeopleCounterManager {

    private static final String TAG = PeopleCounterManager.class.getSimpleName();

    /**
     * Delay between two fetches of the live counts
     */
    private static final long REFRESH_DELAY_MILLIS = 5000L;

    private final PlayerFragment playerFragment;
    /**
     * Bound to the main looper, so refreshRunnable, and through it loadCounts, runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Refreshes pass true; only the first load from togglePeopleCounter passes false.
            loadCounts(true);
        }
    };
    /**
     * The fetch in flight, kept so cancelOperations can cancel it; onPostExecute clears it.
     */
    private AsyncTask<Void, Void, AttendanceInfo> countsTask;
    private boolean isLiveMode;
    private boolean isWebviewMode;

    public PeopleCounterManager(PlayerFragment playerFragment) {
        this.playerFragment = playerFragment;
    }

    /**
     * Opens the people counter, or closes it when it is open
     */
    public void togglePeopleCounter() {
        // An open display is closed before anything else, so a second toggle closes the first
        // display and never opens the other mode.
        if (isLiveMode) {
            deactivePeopleCounterLiveMode();
        } else if (isWebviewMode) {
            deactivePeopleCounterWebview();
        } else if (isLive()) {
            isLiveMode = true;
            loadCounts(false);
        } else {
            isWebviewMode = true;
            // The page is the server URL followed by /vms-portal/people-counter/ and the camera
            // id.
            playerFragment.displayPeopleCounterWebview(getServerURL() + "/vms-portal/people-counter/"
                    + playerFragment.getCamera().getCameraId());
        }
    }

    /**
     * Closes the page after it failed to load
     */
    public void manageWebappError() {
        Toast.makeText(getContext(), R.string.people_counter_unavailable, Toast.LENGTH_LONG).show();
        deactivePeopleCounterWebview();
    }

    public void deactivePeopleCounterLiveMode() {
        // Clearing the flag first makes onPostExecute drop a result that still arrives.
        isLiveMode = false;
        cancelOperations();
        playerFragment.hidePeopleCounterOverlay();
    }

    public void deactivePeopleCounterWebview() {
        isWebviewMode = false;
        playerFragment.hidePeopleCounterWebview();
    }

    /**
     * Fetches the live counts again after cancelOperations, when they are shown
     */
    public void resumeLiveMode() {
        if (isLiveMode) {
            // Cancelling first means a resume never leaves two refresh chains running at once.
            cancelOperations();
            loadCounts(true);
        }
    }

    /**
     * Stops fetching the live counts
     */
    public void cancelOperations() {
        handler.removeCallbacks(refreshRunnable);
        if (countsTask != null) {
            // With true, the background call may be interrupted, and AsyncTask skips onPostExecute
            // for a cancelled task.
            countsTask.cancel(true);
            countsTask = null;
        }
    }

    /**
     * @return true while the player is live, as its go live button shows
     */
    private boolean isLive() {
        // Reads the fragment's view, so this may only be called while that view exists.
        return ((ToggleButton) playerFragment.getView().findViewById(R.id.go_live_BT)).isChecked();
    }

    private Context getContext() {
        return playerFragment.getActivity().getApplicationContext();
    }

    private String getServerURL() {
        return RestClientManager.getInstance(getContext()).getServerURL();
    }

    /**
     * Fetches the counts and shows them; the first time the overlay is opened, later ones only
     * update it
     */
    private void loadCounts(final boolean withAnimation) {
        final CameraTO camera = playerFragment.getCamera();
        final HttpUrl url = HttpUrl.parse(getServerURL() + "/vms-portal/vms-api/v1/cameras/people-counter/"
                + camera.getCameraId());
        final UserManager userManager = UserManager.getInstance(getContext());
        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(String accessToken, String idToken, AuthorizationException ex) {
                        // A network error does not log out: the fetch goes on with the access
                        // token given. Any other authorization error logs the user out and skips
                        // the fetch.
                        if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            userManager.logout();
                            return;
                        }
                        final String authHeader = "Bearer " + accessToken;
                        countsTask = new AsyncTask<Void, Void, AttendanceInfo>() {
                            @Override
                            protected AttendanceInfo doInBackground(Void... params) {
                                try {
                                    return CameraWSParsers.parseAttendanceInfoResponse(
                                            VPRestClient.callRestWS(url, authHeader),
                                            CameraHelper.hasOccupancy(camera)
                                                    ? OccupancyAttendanceInfo.class : AttendanceInfo.class);
                                } catch (VPRestCallException e) {
                                    // Both failures fall through to null, which onPostExecute
                                    // reports as unavailable.
                                    ErrorParsers.parseError(e.getJsonData());
                                } catch (IOException e) {
                                    Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(AttendanceInfo info) {
                                countsTask = null;
                                // Drops results that arrive after live mode was closed.
                                if (!isLiveMode) {
                                    return;
                                }
                                if (info == null) {
                                    Toast.makeText(getContext(), R.string.people_counter_unavailable,
                                            Toast.LENGTH_LONG).show();
                                    // Closing live mode here means no further refresh is scheduled
                                    // after a failed fetch.
                                    deactivePeopleCounterLiveMode();
                                    return;
                                }
                                playerFragment.displayPeopleCounterOverlay(info, withAnimation);
                                // The next fetch is posted only after a result is shown, so
                                // fetches never overlap: each one starts five seconds after the
                                // previous one was displayed.
                                handler.postDelayed(refreshRunnable, REFRESH_DELAY_MILLIS);
                            }
                        };
                        countsTask.execute();
                    }
                });
    }
}

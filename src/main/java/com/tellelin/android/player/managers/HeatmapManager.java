package com.tellelin.android.player.managers;

import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.tellelin.android.data.HeatmapIntervalsTO;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.asynctasks.HeatmapWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.GetHeatmapIntervalsWSListener;
import com.tellelin.android.player.PlayerFragment;

/**
 * Shows the heatmap of the camera over the video, once the server tells that the camera has
 * heatmap data
 */
public class HeatmapManager implements GetHeatmapIntervalsWSListener {

    private static final String TAG = HeatmapManager.class.getSimpleName();

    private final PlayerFragment playerFragment;
    private final RestClientManager restClientManager;
    private final HeatmapWSAsyncTasks heatmapWSAsyncTasks;
    private long cameraId;
    private HeatmapIntervalsTO intervals;
    private boolean isActivated;

    public HeatmapManager(PlayerFragment playerFragment) {
        this.playerFragment = playerFragment;
        restClientManager = RestClientManager.getInstance(playerFragment.getActivity().getApplicationContext());
        heatmapWSAsyncTasks = new HeatmapWSAsyncTasks(playerFragment.getActivity().getApplicationContext());
    }

    /**
     * Loads the heatmap image again, without the cache, while the heatmap is shown
     */
    public void reloadHeatmapOverlay() {
        if (!isActivated) {
            return;
        }
        HeatmapReloadListener listener = new HeatmapReloadListener();
        restClientManager.getImageLoader(listener, listener).get(getHeatmapURL(), listener);
    }

    /**
     * Asks whether the camera has heatmap data; the heatmap button is shown when it has
     */
    public void loadHeatmapIntervals(long cameraId) {
        this.cameraId = cameraId;
        intervals = null;
        heatmapWSAsyncTasks.getIntervals(cameraId, this);
    }

    /**
     * Shows the heatmap, or hides it when it is shown
     */
    public void toggleHeatmap() {
        if (isActivated) {
            deactivateHeatmap();
        } else if (intervals != null) {
            isActivated = true;
            playerFragment.displayHeatmap(getHeatmapURL(), restClientManager.getImageLoader());
        }
    }

    public void deactivateHeatmap() {
        isActivated = false;
        playerFragment.hideHeatmap();
    }

    @Override
    public void onGetHeatmapIntervalsSuccesfully(HeatmapIntervalsTO heatmapIntervals) {
        if (heatmapIntervals.getStartDate() < heatmapIntervals.getStopDate()) {
            intervals = heatmapIntervals;
            playerFragment.displayHeatmapIcon();
        }
    }

    @Override
    public void onGetHeatmapIntervalsFailure() {
        Log.v(TAG, "No heatmap for camera " + cameraId);
    }

    /**
     * @return the url of the heatmap image of the camera over its whole span
     */
    private String getHeatmapURL() {
        return String.format("%s/vms-portal/vms-api/app/v1/heatmap/image/%s?startDate=%s&stopDate=%s",
                restClientManager.getServerURL(), cameraId, intervals.getStartDate(), intervals.getStopDate());
    }

    /**
     * Hands the reloaded image to the player
     */
    private class HeatmapReloadListener implements Response.Listener<Bitmap>, ImageLoader.ImageListener {

        @Override
        public void onResponse(Bitmap bitmap) {
            if (isActivated) {
                playerFragment.displayHeatmap(bitmap);
            }
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Could not reload the heatmap : " + error);
        }
    }
}

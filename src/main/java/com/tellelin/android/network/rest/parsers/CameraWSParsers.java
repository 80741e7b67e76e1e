package com.tellelin.android.network.rest.parsers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.tellelin.android.data.AttendanceInfo;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.CameraTimelineTO;
import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.data.OverlayTO;
import com.tellelin.android.data.RecordingTO;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Parses the answers of the camera web services
 */
public class CameraWSParsers {

    private static final String TAG = CameraWSParsers.class.getSimpleName();

    private static final Gson GSON = new Gson();

    /**
     * Parses the camera list
     *
     * @param json the answer of the server
     * @return the cameras, or null when the answer is malformed
     */
    public static List<CameraTO> parseGetCameraListResponse(String json) {
        return parseData(json, new TypeToken<List<CameraTO>>() {
        }.getType());
    }

    /**
     * Parses a camera
     *
     * @param json the answer of the server
     * @return the camera, or null when the answer is malformed
     */
    public static CameraTO parseGetCameraResponse(String json) {
        return parseData(json, CameraTO.class);
    }

    /**
     * Parses the live stream of a camera
     *
     * @param json the answer of the server
     * @return the live stream, or null when the answer is malformed
     */
    public static LiveStreamCameraTO parseGetLiveStreamURLResponse(String json) {
        return parseData(json, LiveStreamCameraTO.class);
    }

    /**
     * Parses the timeline of a camera
     *
     * @param json the answer of the server
     * @return the timeline, or null when the answer is malformed
     */
    public static CameraTimelineTO parseGetTimelineResponse(String json) {
        return parseData(json, CameraTimelineTO.class);
    }

    /**
     * Parses the url to send audio to a camera
     *
     * @param json the answer of the server
     * @return the url, or null when the answer is malformed
     */
    public static String parseGetAudioOutputURLResponse(String json) {
        return parseData(json, String.class);
    }

    /**
     * Parses the outcome of triggering a camera output
     *
     * @param json the answer of the server
     * @return true when the server says the output was triggered
     */
    public static boolean parseActivateOutputResponse(String json) {
        Boolean activated = parseData(json, Boolean.class);
        return Boolean.TRUE.equals(activated);
    }

    /**
     * Parses an overlay
     *
     * @param json the answer of the server
     * @return the overlay, or null when the answer is malformed
     */
    public static OverlayTO parseGetOverlayResponse(String json) {
        return parseData(json, OverlayTO.class);
    }

    /**
     * Parses the manual recording that was started or stopped
     *
     * @param json the answer of the server
     * @return the recording, or null when the answer is malformed
     */
    public static RecordingTO parseRecordingTOResponse(String json) {
        return parseData(json, RecordingTO.class);
    }

    /**
     * Parses the live counts of a people counter
     *
     * @param json the answer of the server
     * @param type AttendanceInfo, or OccupancyAttendanceInfo for a camera that counts occupancy
     * @return the counts, or null when the answer is malformed
     */
    public static AttendanceInfo parseAttendanceInfoResponse(String json, Class<? extends AttendanceInfo> type) {
        return parseData(json, type);
    }

    /**
     * Reads the data of an answer {"data": ..., "message": ...}
     *
     * @return the data, or null when the answer has none or is malformed
     */
    private static <T> T parseData(String json, Type typeOfData) {
        try {
            JsonObject response = GSON.fromJson(json, JsonObject.class);
            return response == null ? null : GSON.<T>fromJson(response.get("data"), typeOfData);
        } catch (JsonParseException e) {
            Log.e(TAG, "Could not parse the answer : " + json, e);
            return null;
        }
    }
}

package com.tellelin.android.network.rest.parsers;

import com.google.gson.reflect.TypeToken;
import com.tellelin.android.data.AttendanceInfo;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.CameraTimelineTO;
import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.data.OverlayTO;
import com.tellelin.android.data.RecordingTO;

import java.util.List;

/**
 * Parses the answers of the camera web services
 */
public class CameraWSParsers {

    /**
     * Parses the camera list
     *
     * @param json the answer of the server
     * @return the cameras, or null when the answer is malformed
     */
    public static List<CameraTO> parseGetCameraListResponse(String json) {
        return WSResponseParser.parseData(json, new TypeToken<List<CameraTO>>() {
        }.getType());
    }

    /**
     * Parses a camera
     *
     * @param json the answer of the server
     * @return the camera, or null when the answer is malformed
     */
    public static CameraTO parseGetCameraResponse(String json) {
        return WSResponseParser.parseData(json, CameraTO.class);
    }

    /**
     * Parses the live stream of a camera
     *
     * @param json the answer of the server
     * @return the live stream, or null when the answer is malformed
     */
    public static LiveStreamCameraTO parseGetLiveStreamURLResponse(String json) {
        return WSResponseParser.parseData(json, LiveStreamCameraTO.class);
    }

    /**
     * Parses the timeline of a camera
     *
     * @param json the answer of the server
     * @return the timeline, or null when the answer is malformed
     */
    public static CameraTimelineTO parseGetTimelineResponse(String json) {
        return WSResponseParser.parseData(json, CameraTimelineTO.class);
    }

    /**
     * Parses the url to send audio to a camera
     *
     * @param json the answer of the server
     * @return the url, or null when the answer is malformed
     */
    public static String parseGetAudioOutputURLResponse(String json) {
        return WSResponseParser.parseData(json, String.class);
    }

    /**
     * Parses the outcome of triggering a camera output
     *
     * @param json the answer of the server
     * @return true when the server says the output was triggered
     */
    public static boolean parseActivateOutputResponse(String json) {
        Boolean activated = WSResponseParser.parseData(json, Boolean.class);
        return Boolean.TRUE.equals(activated);
    }

    /**
     * Parses an overlay
     *
     * @param json the answer of the server
     * @return the overlay, or null when the answer is malformed
     */
    public static OverlayTO parseGetOverlayResponse(String json) {
        return WSResponseParser.parseData(json, OverlayTO.class);
    }

    /**
     * Parses the manual recording that was started or stopped
     *
     * @param json the answer of the server
     * @return the recording, or null when the answer is malformed
     */
    public static RecordingTO parseRecordingTOResponse(String json) {
        return WSResponseParser.parseData(json, RecordingTO.class);
    }

    /**
     * Parses the live counts of a people counter
     *
     * @param json the answer of the server
     * @param type AttendanceInfo, or OccupancyAttendanceInfo for a camera that counts occupancy
     * @return the counts, or null when the answer is malformed
     */
    public static AttendanceInfo parseAttendanceInfoResponse(String json, Class<? extends AttendanceInfo> type) {
        return WSResponseParser.parseData(json, type);
    }
}

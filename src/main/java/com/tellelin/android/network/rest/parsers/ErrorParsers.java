package com.tellelin.android.network.rest.parsers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.tellelin.android.network.rest.responses.data.BaseResponse;

/**
 * Parses the body of the server's error answers, {"message": ...}
 */
public class ErrorParsers {

    private static final String TAG = ErrorParsers.class.getSimpleName();

    /**
     * Parses and logs an error answer
     *
     * @param json the body of the error answer, possibly null
     * @return the error, or null when the body is empty or malformed
     */
    public static BaseResponse parseError(String json) {
        BaseResponse error;
        try {
            error = new Gson().fromJson(json, BaseResponse.class);
        } catch (JsonParseException e) {
            Log.e(TAG, "Could not parse the error : " + json, e);
            return null;
        }
        if (error != null) {
            Log.e(TAG, "Error from the server : " + error.getMessage());
        }
        return error;
    }
}

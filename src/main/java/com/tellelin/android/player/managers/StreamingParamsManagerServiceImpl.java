package com.tellelin.android.player.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.tellelin.android.R;
import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.exceptions.StreamingParamsNotFoundException;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the streaming params from the resource raw/streaming_params: the first entry is the
 * preferred one, the others are tried in turn when a stream fails
 */
public class StreamingParamsManagerServiceImpl implements StreamingParamsManagerService {

    private final StreamingParamsDTO[] params;
    /**
     * Index of the params given last by getAnotherStreamingParams
     */
    private int current;

    /**
     * @param context a context of the app
     */
    public StreamingParamsManagerServiceImpl(Context context) {
        params = new Gson().fromJson(new InputStreamReader(
                context.getResources().openRawResource(R.raw.streaming_params), StandardCharsets.UTF_8),
                StreamingParamsDTO[].class);
    }

    @Override
    public StreamingParamsDTO getPreferedStreamingParams() {
        return params.length > 0 ? params[0] : null;
    }

    @Override
    public StreamingParamsDTO getAnotherStreamingParams() throws StreamingParamsNotFoundException {
        if (current + 1 >= params.length) {
            throw new StreamingParamsNotFoundException("No other streaming params");
        }
        return params[++current];
    }
}

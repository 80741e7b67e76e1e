package com.tellelin.android.player.managers;

import android.content.Context;

import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.exceptions.StreamingParamsNotFoundException;

public class StreamingParamsManagerServiceImpl implements StreamingParamsManagerService {

    public StreamingParamsManagerServiceImpl(Context context) {
    }

    @Override
    public StreamingParamsDTO getPreferedStreamingParams() {
        return null;
    }

    @Override
    public StreamingParamsDTO getAnotherStreamingParams() throws StreamingParamsNotFoundException {
        throw new StreamingParamsNotFoundException("No other streaming params");
    }
}

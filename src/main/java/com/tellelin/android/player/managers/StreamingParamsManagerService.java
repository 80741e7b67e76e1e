package com.tellelin.android.player.managers;

import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.exceptions.StreamingParamsNotFoundException;

/**
 * Chooses the streaming parameters of the player
 */
public interface StreamingParamsManagerService {

    StreamingParamsDTO getPreferedStreamingParams();

    StreamingParamsDTO getAnotherStreamingParams() throws StreamingParamsNotFoundException;
}

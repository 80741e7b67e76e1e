package com.tellelin.android.player.managers;

import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.exceptions.StreamingParamsNotFoundException;

/**
 * Chooses the streaming parameters of the player
 */
public interface StreamingParamsManagerService {

    /**
     * @return the params to use first, or null when there are none
     */
    StreamingParamsDTO getPreferedStreamingParams();

    /**
     * @return the next params to try after a stream failed
     * @throws StreamingParamsNotFoundException when every params has been tried
     */
    StreamingParamsDTO getAnotherStreamingParams() throws StreamingParamsNotFoundException;
}

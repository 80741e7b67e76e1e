package com.tellelin.android.network.rest.parsers;

import com.tellelin.android.data.UserTO;

/**
 * Parses the answers of the user profile web services
 */
public class UserWSParsers {

    /**
     * Parses the profile of the current user
     *
     * @param json the answer of the server
     * @return the user, or null when the answer is malformed
     */
    public static UserTO parseUserTOResponse(String json) {
        return WSResponseParser.parseData(json, UserTO.class);
    }
}

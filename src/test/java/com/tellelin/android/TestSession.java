package com.tellelin.android;

import android.content.Context;

import com.tellelin.android.login.UserManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test support: lays a signed-in session in the stored form UserManager reads, and drops the
 * app's singletons so that each test starts with the test's own application context.
 */
public final class TestSession {

    /**
     * The singletons of the app, each holding its instance in a static field "mInstance"
     */
    private static final String[] SINGLETONS = {
            "com.tellelin.android.login.UserManager",
            "com.tellelin.android.network.rest.RestClientManager",
            "com.tellelin.android.network.NetworkImageManager",
            "com.tellelin.android.filters.FilterManager",
            "com.tellelin.android.push.PushManager",
            "com.tellelin.android.settings.PreferencesManager",
            "com.tellelin.android.ptz.PTZManager",
            "com.tellelin.android.player.managers.DirectAccessManager",
            "com.tellelin.android.player.managers.TimerManager",
            "com.tellelin.android.player.managers.VPAudioManager",
            "com.tellelin.android.player.managers.VideoPlayerManager",
            "com.tellelin.android.player.pushtotalk.PushToTalkManager",
    };

    private TestSession() {
    }

    /**
     * Drops every singleton of the app
     */
    public static void resetSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Lays a session: the user, with the given roles and rights, and an auth state whose access
     * token is valid for an hour and whose token endpoint is the server's; its last authorization
     * response lets AppAuth refresh the token
     *
     * @param context     a context of the app
     * @param server      the server url, e.g. http://127.0.0.1:port
     * @param accessToken the access token
     * @param roles       the user's roles
     * @param rights      the rights the user has, among directAccessEnabled, alarmZonesEnabled,
     *                    scenariosManagementEnabled
     */
    public static void lay(Context context, String server, String accessToken, List<String> roles, String... rights) {
        lay(context, server, accessToken, "refresh-1", System.currentTimeMillis() + 3_600_000L, roles, rights);
    }

    private static void lay(Context context, String server, String accessToken, String refreshToken, long expiresAt,
                            List<String> roles, String... rights) {
        StringBuilder user = new StringBuilder("{\"server\":\"" + server + "\",\"user\":\"o.perrin\",\"password\":\"secret\",\"roles\":[");
        List<String> quoted = new ArrayList<>();
        for (String role : roles) {
            quoted.add("\"" + role + "\"");
        }
        user.append(String.join(",", quoted)).append("]");
        for (String right : rights) {
            user.append(",\"").append(right).append("\":true");
        }
        user.append("}");
        String config = "{\"authorizationEndpoint\":\"" + server + "/authorize\",\"tokenEndpoint\":\"" + server + "/token\"}";
        String authState = "{\"config\":" + config + ",\"refreshToken\":\"" + refreshToken + "\","
                + "\"lastAuthorizationResponse\":{\"request\":{\"configuration\":" + config + ",\"clientId\":\"vms-app\","
                + "\"responseType\":\"code\",\"redirectUri\":\"com.tellelin.android:/oauth2redirect\","
                + "\"additionalParameters\":{}},\"code\":\"code-1\",\"additional_parameters\":{}},"
                + "\"mLastTokenResponse\":{\"request\":{\"configuration\":" + config + ",\"clientId\":\"vms-app\","
                + "\"grantType\":\"refresh_token\",\"refreshToken\":\"" + refreshToken + "\",\"additionalParameters\":{}},"
                + "\"token_type\":\"Bearer\",\"access_token\":\"" + accessToken + "\",\"expires_at\":"
                + expiresAt + ",\"refresh_token\":\"" + refreshToken + "\",\"additionalParameters\":{}}}";
        context.getSharedPreferences(UserManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(UserManager.KEY_CURRENT_USER, user.toString())
                .putString(UserManager.KEY_AUTH_STATE, authState)
                .commit();
    }

    /**
     * Lays the session of an operator with every right whose access token has expired, so that
     * AppAuth first refreshes it with the given refresh token
     */
    public static void layExpiredOperator(Context context, String server, String refreshToken) {
        lay(context, server, "expired-token", refreshToken, System.currentTimeMillis() - 60_000L, Arrays.asList("OPERATOR"),
                "directAccessEnabled", "alarmZonesEnabled", "scenariosManagementEnabled");
    }

    /**
     * Lays the session of an operator with every right
     */
    public static void layOperator(Context context, String server, String accessToken) {
        lay(context, server, accessToken, Arrays.asList("OPERATOR"),
                "directAccessEnabled", "alarmZonesEnabled", "scenariosManagementEnabled");
    }
}

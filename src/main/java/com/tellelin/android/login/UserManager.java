package com.tellelin.android.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.tellelin.android.data.UserDTO;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.connectivity.ConnectionBuilder;

import org.json.JSONException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;

/**
 * Keeps the signed-in session: the user and AppAuth's state, stored in the app's
 * SharedPreferences. The sign-in screen writes them; the rest of the app reads them here.
 */
public class UserManager {

    /**
     * The tag for logs
     */
    private static final String TAG = UserManager.class.getSimpleName();

    /**
     * SharedPreferences file of the session
     */
    public static final String PREFS_NAME = "user_session";

    /**
     * Key of the user, stored as JSON
     */
    public static final String KEY_CURRENT_USER = "current_user";

    /**
     * Key of AppAuth's state, stored as its own JSON
     */
    public static final String KEY_AUTH_STATE = "auth_state";

    /**
     * Role of an operator
     */
    private static final String ROLE_OPERATOR = "OPERATOR";

    /**
     * Role of a user who may only watch live video
     */
    private static final String ROLE_LIVE_VIEWER = "LIVE_VIEWER";

    /**
     * Singleton instance
     */
    private static UserManager mInstance;

    private final Context context;

    private final SharedPreferences preferences;

    /**
     * AppAuth's state, read once from the preferences; token refreshes update it in place
     */
    private AuthState authState;

    private AuthorizationService authService;

    private UserManager(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gets the singleton instance of UserManager
     *
     * @param context a context
     * @return the UserManager instance
     */
    public static UserManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UserManager(context);
        }
        return mInstance;
    }

    /**
     * @return AppAuth's state of the session, or null when nobody is signed in
     */
    public AuthState getAuthState() {
        if (authState == null) {
            String json = preferences.getString(KEY_AUTH_STATE, null);
            if (json != null) {
                try {
                    authState = AuthState.jsonDeserialize(json);
                } catch (JSONException e) {
                    Log.e(TAG, "Stored auth state can't be read", e);
                }
            }
        }
        return authState;
    }

    /**
     * @return the service that refreshes the tokens
     */
    public AuthorizationService getAuthService() {
        if (authService == null) {
            // The token endpoint is the one the sign-in stored, opened as it is given.
            authService = new AuthorizationService(context, new AppAuthConfiguration.Builder()
                    .setConnectionBuilder(new ConnectionBuilder() {
                        @Override
                        public HttpURLConnection openConnection(Uri uri) throws IOException {
                            return (HttpURLConnection) new URL(uri.toString()).openConnection();
                        }
                    }).build());
        }
        return authService;
    }

    /**
     * Runs the action with fresh tokens of the session. Without a session nothing is sent and the
     * user is logged out.
     */
    public void performActionWithFreshTokens(AuthState.AuthStateAction action) {
        AuthState state = getAuthState();
        if (state == null) {
            logout();
            return;
        }
        state.performActionWithFreshTokens(getAuthService(), action);
    }

    /**
     * Ends the session: the user and the auth state are cleared
     */
    public void logout() {
        Log.v(TAG, "logout");
        preferences.edit().remove(KEY_CURRENT_USER).remove(KEY_AUTH_STATE).apply();
        authState = null;
    }

    /**
     * @return the signed-in user, or null
     */
    public UserDTO getCurrentUser() {
        String json = preferences.getString(KEY_CURRENT_USER, null);
        return json == null ? null : new Gson().fromJson(json, UserDTO.class);
    }

    /**
     * @return the Authorization header value of the current access token
     */
    public String getFullBearerAuthString() {
        AuthState state = getAuthState();
        return "Bearer " + (state == null ? null : state.getAccessToken());
    }

    /**
     * @return the roles of the current user
     */
    public Collection<String> getRoles() {
        UserDTO user = getCurrentUser();
        if (user == null || user.getRoles() == null) {
            return Collections.emptyList();
        }
        return user.getRoles();
    }

    /**
     * Stores the user as the server returned it, keeping the session's server and password
     *
     * @param user the user from the server
     */
    public void saveUserFromBackendOnDevice(UserDTO user) {
        UserDTO current = getCurrentUser();
        if (current != null) {
            user.setServer(current.getServer());
            user.setPassword(current.getPassword());
        }
        preferences.edit().putString(KEY_CURRENT_USER, new Gson().toJson(user)).apply();
    }

    /**
     * @return true when the user may choose the direct access to the cameras
     */
    public boolean isDirectAccessEnabled() {
        UserDTO user = getCurrentUser();
        return user != null && user.isDirectAccessEnabled();
    }

    /**
     * @return true when the user may manage alarm zones
     */
    public boolean isAlarmZonesEnabled() {
        UserDTO user = getCurrentUser();
        return user != null && user.isAlarmZonesEnabled();
    }

    /**
     * @return true when the user may manage scenarios
     */
    public boolean isScenariosManagementEnabled() {
        UserDTO user = getCurrentUser();
        return user != null && user.isScenariosManagementEnabled();
    }

    /**
     * @return true when the user has the operator role
     */
    public boolean isUserInRoleOperator() {
        return getRoles().contains(ROLE_OPERATOR);
    }

    /**
     * @return true when live viewing is the user's only role
     */
    public boolean isUserLiveViewerOnly() {
        Collection<String> roles = getRoles();
        return roles.size() == 1 && roles.contains(ROLE_LIVE_VIEWER);
    }
}

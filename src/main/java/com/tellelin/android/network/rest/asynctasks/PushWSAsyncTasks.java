/*
 * Talks to the server's push endpoints to read a device's push settings, register a device,
 * unregister it and change its notification types. Each public method builds its URL from the
 * server address and asks UserManager for fresh tokens. An auth failure other than a network error
 * logs the user out; otherwise an AsyncTask is started with a Bearer header and recorded in tasks,
 * so cancelTasks can stop it. The HTTP call and Gson parsing happen in doInBackground. Any failure
 * there turns into a null result, and onPostExecute uses that null to pick the failure callback on
 * the listener or PushManager.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.VPApplication;
import com.tellelin.android.data.MobileDeviceTO;
import com.tellelin.android.data.PushSettingsDTO;
import com.tellelin.android.data.enums.PushDeviceType;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.responses.data.CollectionResponse;
import com.tellelin.android.network.rest.responses.data.LongResponse;
import com.tellelin.android.network.rest.responses.data.MobileDeviceTOResponse;
import com.tellelin.android.push.PushManager;
import com.tellelin.android.push.PushRegistrationListener;
import com.tellelin.android.push.PushSettingsListener;
import com.tellelin.android.push.PushUnregistrationListener;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public class PushWSAsyncTasks {
    private static final String TAG = PushWSAsyncTasks.class.getSimpleName();

    private RestClientManager restClientManager;
    private UserManager userManager;

    /**
     * Every started task is added right after execute and stays here until cancelTasks clears the
     * set, so finished tasks are kept as well.
     */
    private Set<AsyncTask> tasks;
    private PushManager pushManager;

    /**
     * The three collaborators are shared instances looked up from the context; every request made
     * by this object goes through them.
     */
    public PushWSAsyncTasks(Context context) {
        restClientManager = RestClientManager.getInstance(context);
        userManager = UserManager.getInstance(context);
        pushManager = PushManager.getInstance(context);
        tasks = new HashSet<>();
    }

    /**
     * cancel(true) may interrupt a running background thread, and AsyncTask then calls onCancelled
     * instead of onPostExecute, so a cancelled request reaches no listener. Calling cancel on a
     * task that has already finished has no effect, which lets the whole set be cancelled blindly.
     */
    public void cancelTasks() {
        if (this.tasks != null) {
            for (AsyncTask asyncTask : this.tasks) {
                asyncTask.cancel(true);
            }
            this.tasks.clear();
        }
    }

    /**
     * Any id of zero or below counts as a device the server does not know, for example 0 before
     * the first registration, so blank settings go to PushManager without a network call.
     */
    public void getPushDeviceRemote(final long deviceId, final PushSettingsListener callbackTarget) {
        Log.v(TAG, "get push device " + deviceId);
        if (deviceId <= 0) {
            PushSettingsDTO pushSettingsDTO = new PushSettingsDTO();
            pushManager.updateLocalPushSettings(pushSettingsDTO, deviceId, callbackTarget);
            return;
        }

        // The id fills the %s in the path, so id 42 gives the server URL followed by
        // /vms-portal/vms-api/v1/push/42.
        final String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/push/%s", deviceId);
        Log.v(TAG, "url for getting push device : " + url);

        // Parsed once, before the token refresh, and captured by the callback and the task below.
        final HttpUrl httpUrl = HttpUrl.parse(url);

        userManager.performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException exception) {
                // Only a non-network auth error ends the session. With a network error the request
                // is still started, so the failure shows up later as a null result instead of a
                // logout.
                if ((exception != null) && (exception.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code)) {
                    userManager.logout();
                } else {
                    final String bearerAuth = "Bearer " + accessToken;

                    AsyncTask<Void, Void, MobileDeviceTO> task = new AsyncTask<Void, Void, MobileDeviceTO>() {

                        @Override
                        protected MobileDeviceTO doInBackground(Void... params) {
                            MobileDeviceTO mobileDeviceTO = null;
                            try {
                                String jsonResult = VPRestClient.callRestWS(httpUrl, bearerAuth);
                                Gson gson = new Gson();
                                MobileDeviceTOResponse mobileDeviceTOResponse = gson.fromJson(jsonResult, MobileDeviceTOResponse.class);
                                mobileDeviceTO = mobileDeviceTOResponse.getData();
                            } catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            } catch (Exception e) {
                                Log.e(TAG, "Error : " + e.getMessage(), e);
                            }
                            // Stays null on a REST error, an IO failure or an empty or malformed
                            // answer. onPostExecute then reports the settings as not reachable.
                            return mobileDeviceTO;
                        }

                        @Override
                        protected void onPostExecute(MobileDeviceTO mobileDeviceTO) {
                            super.onPostExecute(mobileDeviceTO);
                            Log.v(TAG, "Getting push device done successfully");
                            if (mobileDeviceTO != null) {
                                // The device id passed on is the one in the server's answer, not
                                // the deviceId argument.
                                pushManager.updateLocalPushSettings(mobileDeviceTO.toPushSettingsDTO(), mobileDeviceTO.getDeviceId(), callbackTarget);
                            } else if (callbackTarget != null) {
                                callbackTarget.onRemotePushSettingsNotAccessible(pushManager.getLocalDeviceSettings());
                            }
                        }
                    };
                    task.execute();
                    // Recorded only after execute, so cancelTasks can reach it; a logout path
                    // above starts and records nothing.
                    tasks.add(task);
                }
            }
        });

        return;
    }

    /**
     * A POST to the collection URL, ending in a slash; the device id travels in the JSON body, not
     * in the path.
     */
    public void registerDevice(final long deviceId, final String registrationId, final PushSettingsDTO pushSettings, final PushRegistrationListener callbackTarget) {
        Log.v(TAG, "RegisterDevice " + deviceId);
        String url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/push/";
        Log.v(TAG, "Url for register push device : " + url);

        final HttpUrl httpUrl = HttpUrl.parse(url);

        userManager.performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException exception) {
                if ((exception != null) && (exception.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code)) {
                    userManager.logout();
                } else {
                    final String bearerAuth = "Bearer " + accessToken;

                    AsyncTask<Void, Void, MobileDeviceTO> task = new RegisterDeviceAsyncTask(deviceId, registrationId, pushSettings, userManager, httpUrl, bearerAuth, callbackTarget);
                    task.execute();
                    tasks.add(task);
                }
            }
        });
    }

    /**
     * Unlike the other requests, this checks the auth state and auth service itself and calls
     * AuthState directly. If either is missing it logs out without any request and without a
     * listener callback.
     */
    public void unregisterDevice(final long deviceId, final PushUnregistrationListener callbackTarget) {
        Log.v(TAG, "UnregisterDevice");
        final String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/push/%s/unregister", deviceId);
        Log.v(TAG, "Url for unregister push device : " + url);

        if ((userManager.getAuthState() == null) || (userManager.getAuthService() == null)) {
            userManager.logout();
        } else {
            userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
                @Override
                public void execute(String accessToken, String idToken, AuthorizationException exception) {
                    if ((exception != null) && (exception.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code)) {
                        userManager.logout();
                    } else {
                        final String bearerAuth = "Bearer " + accessToken;

                        // The URL goes in as a string and is only parsed inside the task's
                        // constructor.
                        AsyncTask<Void, Void, Long> task = new UnregisterDeviceAsyncTask(bearerAuth, url, deviceId, callbackTarget);
                        task.execute();
                        tasks.add(task);
                    }
                }
            });
        }
    }

    /**
     * A PUT to the device's /notification path. updatedPushKey is not sent; it is only handed back
     * to the listener if the change fails.
     */
    public void updatePushSetting(final long deviceId, final String updatedPushKey, final PushSettingsDTO pushSettingsDTO, final PushSettingsListener callbackTarget) {
        Log.v(TAG, "updatePushSetting " + deviceId);

        final String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/push/%s/notification", deviceId);
        Log.v(TAG, "url for update push device : " + url);

        final HttpUrl httpUrl = HttpUrl.parse(url);

        userManager.performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException exception) {
                if ((exception != null) && (exception.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code)) {
                    userManager.logout();
                } else {
                    final String bearerAuth = "Bearer " + accessToken;

                    AsyncTask<Void, Void, Collection<String>> task = new UpdatePushSettingAsyncTask(pushSettingsDTO, httpUrl, bearerAuth, updatedPushKey, callbackTarget);
                    task.execute();
                    tasks.add(task);
                }
            }
        });
    }

    /**
     * Static, so it holds no reference to the outer object; everything it needs comes in through
     * the constructor, and it never touches the tasks set.
     */
    public static class UpdatePushSettingAsyncTask extends AsyncTask<Void, Void, Collection<String>> {

        private HttpUrl httpUrl;
        private String bearerAuth;
        private PushSettingsDTO pushSettingsDTO;
        private String updatedPushKey;
        private PushSettingsListener callbackTarget;

        public UpdatePushSettingAsyncTask(PushSettingsDTO pushSettingsDTO, HttpUrl httpUrl, String bearerAuth, String updatedPushKey, PushSettingsListener callbackTarget) {
            this.pushSettingsDTO = pushSettingsDTO;
            this.httpUrl = httpUrl;
            this.bearerAuth = bearerAuth;
            this.updatedPushKey = updatedPushKey;
            this.callbackTarget = callbackTarget;
        }

        @Override
        protected Collection<String> doInBackground(Void... params) {
            Gson gson = new Gson();
            // Gson writes the string set as a JSON array, so a settings object with two enabled
            // types becomes a two-element array.
            String json = gson.toJson(pushSettingsDTO.toStringSet());
            Collection<String> remoteSettings = null;
            try {
                String jsonResult = VPRestClient.callPutRestWS(httpUrl, json, bearerAuth);
                // An empty answer makes fromJson return null, so getData throws and the last catch
                // turns that into a null result.
                CollectionResponse collectionResponse = gson.fromJson(jsonResult, CollectionResponse.class);
                remoteSettings = collectionResponse.getData();
            } catch (VPRestCallException e) {
                Log.e(TAG, "Error data will be parsed", e);
                // The server's error JSON is handed to ErrorParsers and its result is not used.
                // The task still returns null, which leads to the failure callback.
                ErrorParsers.parseError(e.getJsonData());
            } catch (IOException e) {
                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e(TAG, "Error : " + e.getMessage(), e);
            }
            return remoteSettings;
        }

        @Override
        protected void onPostExecute(Collection<String> remoteSettings) {
            super.onPostExecute(remoteSettings);
            // On success the listener gets settings rebuilt from the server's collection, not the
            // DTO that was sent, so it sees what the server actually stored.
            if (remoteSettings != null) {
                Log.v(TAG, "Register push done successfully");
                if (callbackTarget != null) {
                    callbackTarget.onPushSettingsUpdateSuccessfully(new PushSettingsDTO(remoteSettings));
                }
            } else {
                Log.e(TAG, "Unregister push error");
                if (callbackTarget != null) {
                    // The failure callback carries only the key whose change was requested, so the
                    // listener learns which setting the failed change concerned.
                    callbackTarget.onPushSettingsUpdateFailed(updatedPushKey);
                }
            }
        }
    }

    /**
     * Builds the device description from app constants and Build fields, POSTs it, and reports the
     * device the server sends back.
     */
    public static class RegisterDeviceAsyncTask extends AsyncTask<Void, Void, MobileDeviceTO> {

        private long deviceId;
        private String registrationId;
        private PushSettingsDTO pushSettings;
        private UserManager userManager;
        private HttpUrl httpUrl;
        private String bearerAuth;
        private PushRegistrationListener callbackTarget;

        public RegisterDeviceAsyncTask(long deviceId, String registrationId, PushSettingsDTO pushSettings, UserManager userManager, HttpUrl httpUrl, String bearerAuth, PushRegistrationListener callbackTarget) {
            this.deviceId = deviceId;
            this.registrationId = registrationId;
            this.pushSettings = pushSettings;
            this.userManager = userManager;
            this.httpUrl = httpUrl;
            this.bearerAuth = bearerAuth;
            this.callbackTarget = callbackTarget;
        }

        @Override
        protected MobileDeviceTO doInBackground(Void... params) {
            MobileDeviceTO mobileDeviceTO = new MobileDeviceTO();
            // Every registration sent from here marks alerts as available.
            mobileDeviceTO.setAlertAvailable(true);
            mobileDeviceTO.setAppId(VPApplication.APP_ID);
            mobileDeviceTO.setAppVersion(String.valueOf(VPApplication.APP_VERSION));
            mobileDeviceTO.setDeviceModel(Build.MODEL);
            mobileDeviceTO.setDeviceName(Build.DEVICE);
            mobileDeviceTO.setOsVersion(Build.VERSION.RELEASE);
            mobileDeviceTO.setDeviceType(PushDeviceType.ANDROID);
            mobileDeviceTO.setDeviceId(deviceId);
            mobileDeviceTO.setRegistrationId(registrationId);

            PushSettingsDTO pushSettingsDTO = pushSettings;
            if (pushSettingsDTO == null) {
                // When the caller supplies no settings, the defaults come from the user's roles
                // through PushSettingsDTO.
                pushSettingsDTO = new PushSettingsDTO(userManager.getRoles());
            }
            mobileDeviceTO.setNotificationTypes(pushSettingsDTO.toStringSet());

            Gson gson = new Gson();
            String json = gson.toJson(mobileDeviceTO);

            // Kept separate from the object that was sent; it stays null unless the server answers
            // with device data, so success means the server confirmed the device.
            MobileDeviceTO remoteDevice = null;
            try {
                String jsonResult = VPRestClient.callPostRestWS(httpUrl, json, bearerAuth);
                MobileDeviceTOResponse mobileDeviceTOResponse = gson.fromJson(jsonResult, MobileDeviceTOResponse.class);
                remoteDevice = mobileDeviceTOResponse.getData();
            } catch (VPRestCallException e) {
                Log.e(TAG, "Error data will be parsed", e);
                ErrorParsers.parseError(e.getJsonData());
            } catch (IOException e) {
                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e(TAG, "Error : " + e.getMessage(), e);
            }
            return remoteDevice;
        }

        @Override
        protected void onPostExecute(MobileDeviceTO mobileDeviceTO) {
            super.onPostExecute(mobileDeviceTO);
            if (mobileDeviceTO != null) {
                Log.v(TAG, "Register push done successfully");
                if (callbackTarget != null) {
                    // The listener receives the server's copy of the device, including whatever id
                    // the server holds for it.
                    callbackTarget.onPushRegistrationSuccess(mobileDeviceTO);
                }
            } else {
                Log.e(TAG, "Unregister push error");
                if (callbackTarget != null) {
                    callbackTarget.onPushRegistrationFailure();
                }
            }
        }
    }

    /**
     * Static like the other tasks; its result is the device id the server reports as removed.
     */
    public static class UnregisterDeviceAsyncTask extends AsyncTask<Void, Void, Long> {

        private String bearerAuth;
        private HttpUrl httpUrl;
        private long deviceId;
        private PushUnregistrationListener callbackTarget;

        public UnregisterDeviceAsyncTask(String bearerAuth, String url, long deviceId, PushUnregistrationListener callbackTarget) {
            this.bearerAuth = bearerAuth;
            // Parsing happens here, unlike the other tasks, which get an already parsed HttpUrl.
            this.httpUrl = HttpUrl.parse(url);
            this.deviceId = deviceId;
            this.callbackTarget = callbackTarget;
        }

        @Override
        protected Long doInBackground(Void... params) {
            Long deviceIdUnregistered = null;
            try {
                // Passes null as the body; the action is carried by the /unregister path alone.
                String jsonResult = VPRestClient.callPutRestWS(httpUrl, null, bearerAuth);
                Gson gson = new Gson();
                LongResponse longResponse = gson.fromJson(jsonResult, LongResponse.class);
                // A missing data field or an empty answer leaves this null, or makes getData throw
                // into the last catch, so both end up on the error callback.
                deviceIdUnregistered = longResponse.getData();
            } catch (VPRestCallException e) {
                Log.e(TAG, "Error data will be parsed", e);
                ErrorParsers.parseError(e.getJsonData());
            } catch (IOException e) {
                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e(TAG, "Error : " + e.getMessage(), e);
            }
            return deviceIdUnregistered;
        }

        @Override
        protected void onPostExecute(Long deviceIdUnregistered) {
            super.onPostExecute(deviceIdUnregistered);
            if (deviceIdUnregistered != null) {
                Log.v(TAG, "Unregister push done successfully " + deviceIdUnregistered);
                // The Long is unboxed for the comparison, so this compares values: a returned 42
                // equals a deviceId of 42 even when the Long is a distinct object. A mismatch is
                // only logged and still counts as success.
                if (deviceIdUnregistered != deviceId) {
                    Log.e(TAG, "Response from REST api is not the same as device id. Device id " + deviceId + " removed api " + deviceIdUnregistered);
                }
                if (callbackTarget != null) {
                    callbackTarget.onUnregisterPushDeviceDoneSuccessfully();
                }
            } else {
                Log.e(TAG, "Unregister push error");
                if (callbackTarget != null) {
                    // Null covers a REST error, an IO failure and an unreadable answer alike; the
                    // listener cannot tell these apart.
                    callbackTarget.onUnregisterPushDeviceError();
                }
            }
        }
    }
}

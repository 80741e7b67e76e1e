/*
 * Calls the scenario web services as AsyncTasks: activate one scenario, deactivate one, and list
 * the activable ones. Each method builds its URL from the server URL and then asks
 * userManager.performActionWithFreshTokens for a token. The action starts the task on success or
 * on a network error, and logs the user out for any other authorization error. Each task runs its
 * request in doInBackground and calls the listener from onPostExecute on the main thread. Every
 * started task goes into one set, so cancelTasks can cancel them together; nothing here listens to
 * network state changes.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.data.ScenarioTO;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.parsers.ScenarioWSParsers;
import com.tellelin.android.network.rest.responses.listeners.GetActivableScenariosWSListener;
import com.tellelin.android.network.rest.responses.listeners.ToggleScenarioWSListener;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

/**
 * Scenario web services asynchronous tasks.
 */
public class ScenarioWSAsyncTasks {
    private static final String TAG = ScenarioWSAsyncTasks.class.getSimpleName();

    /**
     * Every task started by this object, added after execute. It is emptied only by cancelTasks,
     * so finished tasks stay in it until then.
     */
    private Set<AsyncTask> tasks;

    private RestClientManager restClientManager;
    private UserManager userManager;

    /**
     * The manager instances come from their getInstance calls on the given context.
     */
    public ScenarioWSAsyncTasks(Context context) {
        this.restClientManager = RestClientManager.getInstance(context);
        this.userManager = UserManager.getInstance(context);
        this.tasks = new HashSet<>();
    }

    /**
     * Activate the scenario with provided id.
     */
    public void activateScenario(final long scenarioId, final String scenarioPrefKey,
                                 final ToggleScenarioWSListener callbackTarget) {
        Log.v(TAG, "activateScenario with id : " + scenarioId);
        // The scenario id fills %s: for id 42 the URL ends in scenarios/42/activate.
        String urlAsString = String.format(this.restClientManager.getServerURL() + "/vms-portal/vms-api/v1/scenarios/%s/activate", scenarioId);
        Log.v(TAG, "url to activate scenario : " + urlAsString);
        final HttpUrl httpUrl = HttpUrl.parse(urlAsString);

        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(final String accessToken,
                                        String idToken,
                                        final AuthorizationException ex) {
                        // A network error does not block the call. Any other authorization error
                        // logs the user out, and no callback reaches the listener.
                        if (ex == null ||
                                ex.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            final String bearerAuth = "Bearer " + accessToken;
                            AsyncTask<Void, Void, ScenarioTO> task = new AsyncTask<Void, Void, ScenarioTO>() {
                                @Override
                                protected ScenarioTO doInBackground(Void... params) {
                                    try {
                                        // Both caught failures return null. The value from
                                        // ErrorParsers.parseError is not kept, so onPostExecute
                                        // can only report a generic failure.
                                        return ScenarioWSParsers.parseScenarioTOResponse(
                                                VPRestClient.callRestWS(httpUrl, bearerAuth));
                                    } catch (VPRestCallException e) {
                                        Log.e(TAG, "Error data will be parsed", e);
                                        ErrorParsers.parseError(e.getJsonData());
                                    } catch (IOException ex) {
                                        Log.e(TAG, "Could not call the WS : " + ex.getMessage(), ex);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(ScenarioTO scenarioTO) {
                                    super.onPostExecute(scenarioTO);
                                    if (scenarioTO != null) {
                                        Log.v(TAG, "Activate scenarios successfully");
                                        // The callback follows the state the server returns, not
                                        // the request made. For example, if the server reports the
                                        // scenario as still inactive,
                                        // onScenariosDeactivedSuccessfully is called.
                                        // scenarioPrefKey is passed back unchanged so the caller
                                        // can match the reply to its item.
                                        if (scenarioTO.isActive()) {
                                            callbackTarget.onScenariosActivedSuccessfully(scenarioPrefKey);
                                        } else {
                                            callbackTarget.onScenariosDeactivedSuccessfully(scenarioPrefKey);
                                        }
                                    } else {
                                        Log.v(TAG, "Couldn't activate scenarios");
                                        // Only a null result reaches this activate-specific
                                        // failure callback.
                                        callbackTarget.onActivateFailure(scenarioPrefKey);
                                    }
                                }
                            };
                            task.execute();
                            // Kept so that cancelTasks can cancel it; a cancelled task skips
                            // onPostExecute, so the listener gets no callback.
                            tasks.add(task);
                        } else {
                            // No task starts and the listener is not told of the failure.
                            userManager.logout();
                        }
                    }
                });
    }

    /**
     * Call to cancel pending tasks
     */
    public void cancelTasks() {
        if (tasks != null) {
            for (AsyncTask task : tasks) {
                task.cancel(true);
            }
            // Clearing drops the references so a later call does not cancel the same tasks again.
            tasks.clear();
        }
    }

    /**
     * Deactivate the scenario with provided id.
     */
    public void deactivateScenario(final long scenarioId, final String scenarioPrefKey,
                                   final ToggleScenarioWSListener callbackTarget) {
        Log.v(TAG, "deactivateScenario with id : " + scenarioId);
        // Same URL pattern as activateScenario with the deactivate suffix: for id 42 the URL ends
        // in scenarios/42/deactivate.
        String urlAsString = String.format(this.restClientManager.getServerURL() + "/vms-portal/vms-api/v1/scenarios/%s/deactivate", scenarioId);
        Log.v(TAG, "url to deactivate scenario : " + urlAsString);
        final HttpUrl httpUrl = HttpUrl.parse(urlAsString);

        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(final String accessToken,
                                        String idToken,
                                        final AuthorizationException ex) {
                        if (ex == null ||
                                ex.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            final String bearerAuth = "Bearer " + accessToken;
                            AsyncTask<Void, Void, ScenarioTO> task = new AsyncTask<Void, Void, ScenarioTO>() {
                                @Override
                                protected ScenarioTO doInBackground(Void... params) {
                                    try {
                                        // Shares the response parser with activateScenario, since
                                        // both endpoints return a single scenario.
                                        return ScenarioWSParsers.parseScenarioTOResponse(
                                                VPRestClient.callRestWS(httpUrl, bearerAuth));
                                    } catch (VPRestCallException e) {
                                        Log.e(TAG, "Error data will be parsed", e);
                                        ErrorParsers.parseError(e.getJsonData());
                                    } catch (IOException ex) {
                                        Log.e(TAG, "Could not call the WS : " + ex.getMessage(), ex);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(ScenarioTO scenarioTO) {
                                    super.onPostExecute(scenarioTO);
                                    if (scenarioTO != null) {
                                        Log.v(TAG, "Deactivate scenarios successfully");
                                        // As in activateScenario, the returned state picks the
                                        // success callback. A server that reports the scenario as
                                        // still active after a deactivate request leads to
                                        // onScenariosActivedSuccessfully.
                                        if (scenarioTO.isActive()) {
                                            callbackTarget.onScenariosActivedSuccessfully(scenarioPrefKey);
                                        } else {
                                            callbackTarget.onScenariosDeactivedSuccessfully(scenarioPrefKey);
                                        }
                                    } else {
                                        Log.v(TAG, "Couldn't deactivate scenarios");
                                        // The failure callback is the only one that differs from
                                        // activateScenario.
                                        callbackTarget.onDeactivateFailure(scenarioPrefKey);
                                    }
                                }
                            };
                            task.execute();
                            // Tracked for cancelTasks like the other tasks.
                            tasks.add(task);
                        } else {
                            userManager.logout();
                        }
                    }
                });
    }

    /**
     * Get the activable scenarios of the authenticated user.
     */
    public void getActivableScenarios(final GetActivableScenariosWSListener callbackTarget) {
        Log.v(TAG, "getActivableScenarios");
        // No query parameters are sent; the list depends only on the bearer token sent with the
        // request.
        String baseUrl = this.restClientManager.getServerURL() + "/vms-portal/vms-api/v1/scenarios/activables";

        Log.v(TAG, "url for getting activable scenarios : " + baseUrl);
        final HttpUrl httpUrl = HttpUrl.parse(baseUrl);

        userManager.performActionWithFreshTokens(
                new AuthState.AuthStateAction() {
                    @Override
                    public void execute(final String accessToken,
                                        String idToken,
                                        final AuthorizationException ex) {
                        if (ex == null ||
                                ex.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                            final String bearerAuth = "Bearer " + accessToken;

                            // The async task
                            AsyncTask<Void, Void, List<ScenarioTO>> task = new AsyncTask<Void, Void, List<ScenarioTO>>() {
                                @Override
                                protected List<ScenarioTO> doInBackground(Void... params) {
                                    try {
                                        // Returns null after either caught failure, which
                                        // onPostExecute turns into onGetActivableScenariosFailure.
                                        return ScenarioWSParsers.parseListScenarioTOResponse(
                                                VPRestClient.callRestWS(httpUrl, bearerAuth));
                                    } catch (VPRestCallException e) {
                                        Log.e(TAG, "Error data will be parsed", e);
                                        ErrorParsers.parseError(e.getJsonData());
                                    } catch (IOException ex) {
                                        Log.e(TAG, "Could not call the WS : " + ex.getMessage(), ex);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(List<ScenarioTO> scenarioTOs) {
                                    super.onPostExecute(scenarioTOs);
                                    // An empty list still counts as success; only null, from a
                                    // caught exception, is a failure.
                                    if (scenarioTOs != null) {
                                        Log.v(TAG, "Get activable scenarios successfully");
                                        callbackTarget.onGetActivableScenariosSuccesfully(scenarioTOs);
                                    } else {
                                        Log.v(TAG, "Activable scenarios couldn't be retrieved");
                                        callbackTarget.onGetActivableScenariosFailure();
                                    }
                                }
                            };
                            task.execute();
                            // Added for cancelTasks; a cancelled task calls neither listener
                            // method.
                            tasks.add(task);
                        } else {
                            // Non-network authorization errors log out without notifying the
                            // listener.
                            userManager.logout();
                        }
                    }
                });
    }
}

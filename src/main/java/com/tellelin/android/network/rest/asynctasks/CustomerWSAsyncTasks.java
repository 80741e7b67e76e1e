/*
 * Issues authenticated GET requests for customer lists, activable scenarios and group trees, and
 * hands the parsed results to listener callbacks. Each public request builds a URL from the server
 * base, asks UserManager for fresh tokens, and inside that callback starts an AsyncTask. That
 * task's doInBackground calls VPRestClient and a parser, and its onPostExecute reports success or
 * a fallback to the listener. The three customer-list requests share the private getCustomers
 * helper, and getAllCustomers chains two of them and merges the results. Every started task is
 * kept in the shared tasks set so cancelTasks can stop all pending work at once.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.data.OrganizationTO;
import com.tellelin.android.data.ScenarioTO;
import com.tellelin.android.data.enums.CustomerType;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.filters.GetCustomersListener;
import com.tellelin.android.filters.GetGroupsTreeListener;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.CustomerWSParsers;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.responses.listeners.GetActivableScenariosWSListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

/**
 * Contains {@link AsyncTask}s executing REST calls (cf {@link VPRestClient}) and parsing the responses to return it to the given {@link GetCustomersListener}, {@link GetActivableScenariosWSListener}.
 *
 * @see VPRestClient
 * @see RestClientManager
 */
public class CustomerWSAsyncTasks {

    private static final String TAG = "CustomerWSAsyncTasks";

    private final RestClientManager restClientManager;
    private final UserManager userManager;
    /**
     * Holds every AsyncTask started by this instance; entries are added right after execute and
     * removed only when cancelTasks clears the set, so finished tasks stay here until then.
     */
    private final Set<AsyncTask> tasks;

    /**
     * Constructor.
     *
     * @param context the context
     */
    public CustomerWSAsyncTasks(Context context) {
        this.restClientManager = RestClientManager.getInstance(context);
        this.userManager = UserManager.getInstance(context);
        this.tasks = new HashSet<AsyncTask>();
    }

    /**
     * Shared body of the customer-list requests: path is the full URL, methodName only labels log
     * lines, and the listener receives a list of OrganizationGroupTreeTO that is empty when the
     * call fails. If token refresh fails with a non-network error, the user is logged out and the
     * listener is never called.
     */
    private void getCustomers(String path, final String methodName, final GetCustomersListener callbackTarget) {
        Log.v(TAG, methodName);

        // OkHttp's HttpUrl.parse returns null for a string it cannot read as an http or https URL.
        final HttpUrl httpUrl = HttpUrl.parse(path);

        // Everything below runs inside the token callback, so the request is only built once
        // UserManager has supplied an access token or an error.
        userManager.performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken,
                                String idToken,
                                AuthorizationException ex) {
                // A network error during token refresh is not treated as a failed negotiation
                // here: no logout happens and the request is still attempted with the accessToken
                // passed in. Other errors log out and stop.
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    // negotiation for fresh tokens failed, check ex for more details
                    userManager.logout();
                    return;
                }

                // Bearer value passed to VPRestClient for the call; for a token abc it becomes
                // "Bearer abc".
                final String authentication = "Bearer " + accessToken;

                AsyncTask<Void, Void, List<OrganizationTO>> asyncTask = new AsyncTask<Void, Void, List<OrganizationTO>>() {
                    @Override
                    protected List<OrganizationTO> doInBackground(Void... params) {
                        // Stays null unless both the call and the parse succeed; onPostExecute
                        // reads null as failure.
                        List<OrganizationTO> organizations = null;

                        try {
                            // Runs on the background thread, so both the network call and the
                            // parse happen off the main thread.
                            String jsonResponse = VPRestClient.callRestWS(httpUrl, authentication);
                            organizations = CustomerWSParsers.parseGetOrganizationTOResponse(jsonResponse);
                        } catch (VPRestCallException e) {
                            // A server-side error carries JSON data that is handed to
                            // ErrorParsers, while organizations stays null so the listener gets
                            // the failure path.
                            Log.e(TAG, "Error data will be parsed", e);

                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            // Transport failures are only logged; the task still returns null.
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }

                        return organizations;
                    }

                    @Override
                    protected void onPostExecute(List<OrganizationTO> organizations) {
                        super.onPostExecute(organizations);

                        if (organizations != null) {
                            Log.v(TAG, methodName + " success.");
                            // convert List<OrganizationTO> to List<OrganizationGroupTreeTO>
                            List<OrganizationGroupTreeTO> organizationGroupTreeTos = new ArrayList<>();
                            for (OrganizationTO organization : organizations) {
                                organizationGroupTreeTos.add(new OrganizationGroupTreeTO(organization));
                            }
                            callbackTarget.handleGetMyCustomers(organizationGroupTreeTos);
                        } else {
                            Log.v(TAG, methodName + " failure.");
                            callbackTarget.handleGetMyCustomers(Collections.<OrganizationGroupTreeTO>emptyList());
                        }
                    }
                };
                // The task is recorded after execute so cancelTasks can reach it while it is
                // pending; onPostExecute, and so the listener, runs on the main thread.
                asyncTask.execute();
                tasks.add(asyncTask);
            }
        });
    }

    /**
     * Cancel all the pending tasks.
     */
    public void cancelTasks() {
        // Each task is cancelled with interruption allowed; a cancelled AsyncTask skips
        // onPostExecute, so its listener is not called. Clearing the set afterwards leaves an
        // empty record for later requests.
        if (tasks != null) {
            for (AsyncTask asyncTask : tasks) {
                asyncTask.cancel(true);
            }
            tasks.clear();
        }
    }

    /**
     * Return the activable scenarios of the given customer.
     *
     * @param listener to return the parsed data of the response of the WS
     */
    public void getActivableScenarios(long customerID, final GetActivableScenariosWSListener listener) {
        Log.v(TAG, "getActivableScenarios for customer id : " + customerID);

        // For customerID 42 the path ends in
        // "/vms-portal/vms-api/v1/customers/42/activables-scenarios".
        String path = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/customers/%s" + "/activables-scenarios", customerID);

        Log.v(TAG, "url for getting activable scenarios : " + path);

        final HttpUrl httpUrl = HttpUrl.parse(path);

        userManager.performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken,
                                String idToken,
                                AuthorizationException ex) {
                // Here any token error, network errors included, logs the user out and drops the
                // request without calling the listener.
                if (ex != null) {
                    // negotiation for fresh tokens failed, check ex for more details
                    userManager.logout();
                    return;
                }

                final String authentication = "Bearer " + accessToken;

                AsyncTask<Void, Void, List<ScenarioTO>> asyncTask = new AsyncTask<Void, Void, List<ScenarioTO>>() {
                    @Override
                    protected List<ScenarioTO> doInBackground(Void... params) {
                        // Stays null on any caught failure, which onPostExecute maps to
                        // onGetActivableScenariosFailure.
                        List<ScenarioTO> scenarios = null;

                        try {
                            String jsonResponse = VPRestClient.callRestWS(httpUrl, authentication);
                            scenarios = CustomerWSParsers.parseGetActivableScenariosResponse(jsonResponse);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);

                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }

                        return scenarios;
                    }

                    @Override
                    protected void onPostExecute(List<ScenarioTO> activableScenarios) {
                        super.onPostExecute(activableScenarios);

                        // Unlike the customer requests, success and failure go to separate
                        // listener methods, so an empty scenario list still counts as success.
                        if (activableScenarios != null) {
                            Log.v(TAG, "Get activable scenarios successfully");

                            listener.onGetActivableScenariosSuccesfully(activableScenarios);
                        } else {
                            Log.v(TAG, "Activable scenarios couldn't be retrieved");

                            listener.onGetActivableScenariosFailure();
                        }
                    }
                };
                asyncTask.execute();
                tasks.add(asyncTask);
            }
        });
    }

    /**
     * Return the customers with view image access or alarm zones, sorted by name.
     *
     * @param callbackTarget to return the parsed data of the response of the WS
     */
    public void getAllCustomers(final GetCustomersListener callbackTarget) {
        Log.v(TAG, "getCustomersWithAlarmZones");

        // The alarm-zone request starts only after the view-image request has called back, so the
        // two run one after the other; if either token step logs out, no callback arrives and
        // callbackTarget is never called.
        getCustomersWithViewImageAccess(new GetCustomersListener() {
            @Override
            public void handleGetMyCustomers(final List<OrganizationGroupTreeTO> imagesCustomers) {
                getCustomersWithAlarmZones(new GetCustomersListener() {
                    @Override
                    public void handleGetMyCustomers(final List<OrganizationGroupTreeTO> alarmCustomers) {
                        // Merge rule: a customer only in the image list is CAMERAS, one in both
                        // lists is FULL_ACCESS, and one only in the alarm list is ALARM_ZONE;
                        // matching relies on OrganizationGroupTreeTO.equals through contains.
                        final List<OrganizationGroupTreeTO> allCustomers = new ArrayList<>();
                        for (final OrganizationGroupTreeTO imagesCustomer : imagesCustomers) {
                            imagesCustomer.setCustomerType(CustomerType.CAMERAS);
                            if (alarmCustomers.contains(imagesCustomer)) {
                                imagesCustomer.setCustomerType(CustomerType.FULL_ACCESS);
                            }
                            allCustomers.add(imagesCustomer);
                        }
                        // Example: images [A, B] and alarms [B, C] give A as CAMERAS and B as
                        // FULL_ACCESS from the first loop. Here the alarm copy of B is set to
                        // ALARM_ZONE but not added, since an equal B is already present, and C is
                        // added as ALARM_ZONE.
                        for (final OrganizationGroupTreeTO alarmCustomer : alarmCustomers) {
                            alarmCustomer.setCustomerType(CustomerType.ALARM_ZONE);
                            if (!allCustomers.contains(alarmCustomer)) {
                                allCustomers.add(alarmCustomer);
                            }
                        }

                        // Orders by name ignoring case through toLowerCase, so "beta" sorts before
                        // "Charlie". A failed request contributes an empty list and the merge
                        // proceeds with the other list alone.
                        Collections.sort(allCustomers, new Comparator<OrganizationGroupTreeTO>() {
                            @Override
                            public int compare(final OrganizationGroupTreeTO customer1, final OrganizationGroupTreeTO customer2) {
                                return customer1.getName().toLowerCase().compareTo(customer2.getName().toLowerCase());
                            }
                        });
                        callbackTarget.handleGetMyCustomers(allCustomers);
                    }
                });
            }
        });
    }


    /**
     * Customer list for alarm zones, fetched through the shared helper, so a failed call yields an
     * empty list.
     */
    public void getCustomersWithAlarmZones(GetCustomersListener callbackTarget) {
        Log.v(TAG, "getCustomersWithAlarmZones");

        String path = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/customers/customers-with-alarm-zones";

        Log.v(TAG, "url for getting customers with alarm zones : " + path);

        getCustomers(path, "getCustomersWithAlarmZones", callbackTarget);
    }

    /**
     * Same flow as getCustomersWithAlarmZones against the view-images-access endpoint;
     * getAllCustomers marks these customers as camera customers.
     */
    public void getCustomersWithViewImageAccess(GetCustomersListener callbackTarget) {
        Log.v(TAG, "getCustomersWithViewImageAccess");

        String path = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/customers/customers-with-view-images-access";

        Log.v(TAG, "url for getting customers with view image access : " + path);

        getCustomers(path, "getCustomersWithViewImageAccess", callbackTarget);
    }

    /**
     * Parses the response straight into OrganizationGroupTreeTO objects rather than wrapping
     * OrganizationTO as the customer helper does; any token error logs out without calling the
     * listener.
     */
    public void getGroupsTree(final GetGroupsTreeListener callbackTarget) {
        Log.v(TAG, "getGroupsTree");

        String path = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/customers/groupstree";

        Log.v(TAG, "url for getting groups tree : " + path);

        final HttpUrl httpUrl = HttpUrl.parse(path);

        userManager.performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken,
                                String idToken,
                                AuthorizationException ex) {
                if (ex != null) {
                    // negotiation for fresh tokens failed, check ex for more details
                    userManager.logout();
                    return;
                }

                final String authentication = "Bearer " + accessToken;

                AsyncTask<Void, Void, List<OrganizationGroupTreeTO>> asyncTask = new AsyncTask<Void, Void, List<OrganizationGroupTreeTO>>() {
                    @Override
                    protected List<OrganizationGroupTreeTO> doInBackground(Void... params) {
                        List<OrganizationGroupTreeTO> organizationGroupsTrees = null;

                        try {
                            String jsonResponse = VPRestClient.callRestWS(httpUrl, authentication);
                            organizationGroupsTrees = CustomerWSParsers.parseGetOrganizationGroupsTreeTOResponse(jsonResponse);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);

                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }

                        return organizationGroupsTrees;
                    }

                    @Override
                    protected void onPostExecute(List<OrganizationGroupTreeTO> organizationGroupsTrees) {
                        super.onPostExecute(organizationGroupsTrees);

                        if (organizationGroupsTrees != null) {
                            Log.v(TAG, "Get groups tree successfully");

                            callbackTarget.handleGetGroupsTree(organizationGroupsTrees);
                        } else {
                            Log.v(TAG, "Groups tree couldn't be retrieved");

                            // A failed call reports an empty tree list through the same method
                            // used for success.
                            callbackTarget.handleGetGroupsTree(Collections.<OrganizationGroupTreeTO>emptyList());
                        }
                    }
                };
                asyncTask.execute();
                tasks.add(asyncTask);
            }
        });
    }

    public void getGroupsTreeForCustomer(final Long customerId, final GetGroupsTreeListener callbackTarget) {
        Log.v(TAG, "getGroupsTreeForCustomer");

        // For customerId 7 the path ends in "/customers/7/groupstree"; a null Long is formatted as
        // "null".
        String path = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/customers/%s/groupstree", customerId);

        Log.v(TAG, "url for getting groups tree for customer: " + path);

        final HttpUrl httpUrl = HttpUrl.parse(path);

        userManager.performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken,
                                String idToken,
                                AuthorizationException ex) {
                if (ex != null) {
                    // negotiation for fresh tokens failed, check ex for more details
                    userManager.logout();
                    return;
                }

                final String authentication = "Bearer " + accessToken;

                AsyncTask<Void, Void, List<OrganizationGroupTreeTO>> asyncTask = new AsyncTask<Void, Void, List<OrganizationGroupTreeTO>>() {
                    @Override
                    protected List<OrganizationGroupTreeTO> doInBackground(Void... params) {
                        List<OrganizationGroupTreeTO> organizationGroupsTrees = null;

                        try {
                            String jsonResponse = VPRestClient.callRestWS(httpUrl, authentication);
                            organizationGroupsTrees = CustomerWSParsers.parseGetOrganizationGroupsTreeTOResponse(jsonResponse);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);

                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }

                        return organizationGroupsTrees;
                    }

                    @Override
                    protected void onPostExecute(List<OrganizationGroupTreeTO> organizationGroupsTrees) {
                        super.onPostExecute(organizationGroupsTrees);

                        if (organizationGroupsTrees != null) {
                            Log.v(TAG, "Get groups tree for customer successfully");

                            // Reports through handleGetGroupsTreeForCustomer rather than
                            // handleGetGroupsTree, so a listener can tell the two requests apart.
                            callbackTarget.handleGetGroupsTreeForCustomer(organizationGroupsTrees);
                        } else {
                            Log.v(TAG, "Groups tree for customer couldn't be retrieved");

                            callbackTarget.handleGetGroupsTreeForCustomer(Collections.<OrganizationGroupTreeTO>emptyList());
                        }
                    }
                };
                asyncTask.execute();
                tasks.add(asyncTask);
            }
        });
    }

    /**
     * Get all the customers for the current user.
     *
     * @param callbackTarget to return the parsed data of the response of the WS
     */
    public void getCustomers(GetCustomersListener callbackTarget) {
        Log.v(TAG, "getCustomers");

        // The base customers path keeps its trailing slash and goes through the same helper as the
        // filtered lists, so it gets the same wrapping and empty-list fallback.
        String path = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/customers/";

        Log.v(TAG, "url for getting customers : " + path);

        getCustomers(path, "getCustomers", callbackTarget);
    }
}

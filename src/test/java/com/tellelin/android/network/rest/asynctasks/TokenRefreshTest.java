/*
 * Checks the access-token refresh that runs before a web-service call when the session's token has
 * expired. TestSession lays an operator with an expired token and a given refresh value against
 * the server's URL. Three outcomes are covered: a granted refresh followed by the original call, a
 * refused refresh that ends the session, and an unreachable server that leaves the session in
 * place.
 */
package com.tellelin.android.network.rest.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tellelin.android.TestSession;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.StandInTestCase;
import com.tellelin.android.network.rest.responses.listeners.GetActivableScenariosWSListener;
import com.tellelin.android.network.rest.responses.listeners.GetRecordChunksListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest extends StandInTestCase {

    @Test
    public void refreshesAnExpiredAccessTokenBeforeTheCall() throws Exception {
        TestSession.layExpiredOperator(context, server.url(), "refresh-1");

        new ScenarioWSAsyncTasks(context).getActivableScenarios(listener(GetActivableScenariosWSListener.class));

        await("onGetActivableScenariosSuccesfully");
        // The token POST comes before the scenarios GET, and the server accepts the bearer string
        // UserManager now holds, so the new token was stored before the call was made.
        assertEquals(List.of("POST /token", "GET /vms-portal/vms-api/v1/scenarios/activables"), server.received());
        assertTrue(server.state().accepts(UserManager.getInstance(context).getFullBearerAuthString()));
    }

    @Test
    public void logsOutWhenTheRefreshIsRefused() throws Exception {
        TestSession.layExpiredOperator(context, server.url(), "revoked");

        new ScenarioWSAsyncTasks(context).getActivableScenarios(listener(GetActivableScenariosWSListener.class));

        // Logout fires no listener callback, so the test polls until the current user is null.
        waitFor(() -> UserManager.getInstance(context).getCurrentUser() == null, "logout");
        // Only the token POST is logged and no callback is left, so the scenarios call was dropped
        // without notifying its listener.
        assertEquals(List.of("POST /token"), server.received());
        assertEquals(List.of(), callsLeft());
    }

    @Test
    public void keepsTheSessionWhenTheServerCantBeReachedForTheRefresh() throws Exception {
        TestSession.layExpiredOperator(context, server.url(), "refresh-1");
        // With the server stopped, the refresh fails to connect instead of being answered.
        server.stop();

        new RecordWSAsyncTasks(context).getPlayBackRecordChunks(5, List.of(CameraURLType.RTSP), Csts.CommunicationType.LAN,
                listener(GetRecordChunksListener.class));

        // The record-chunks call reports failure, yet the current user is kept.
        await("onRecordChunksRetrievedFailure");
        assertNotNull(UserManager.getInstance(context).getCurrentUser());
    }
}

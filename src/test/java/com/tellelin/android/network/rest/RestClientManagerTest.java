/*
 * Checks that the app's HTTP client, given a request with no Authorization header, answers the
 * server's challenge by resending with the session's bearer token.
 */
package com.tellelin.android.network.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestClientManagerTest extends StandInTestCase {

    @Test
    public void clientResendsWithTheBearerOnAChallenge() throws Exception {
        Request request = new Request.Builder().url(server.url() + "/vms-portal/vms-api/v1/userprofile/current-user").build();

        Response response = RestClientManager.getInstance(context).getClient().newCall(request).execute();

        assertEquals(200, response.code());
        assertTrue(response.body().string().contains("\"login\":\"o.perrin\""));
        // Two requests reached the server: the first without the token, then the retry with it.
        assertEquals(2, server.received().size());
    }
}

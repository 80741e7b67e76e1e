package com.tellelin.android.network.rest;

import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.tellelin.android.exceptions.VPRestCallException;

import java.io.IOException;

/**
 * Calls the server's REST web services and returns their JSON answers
 */
public class VPRestClient {

    /**
     * The tag for logs
     */
    private static final String TAG = VPRestClient.class.getSimpleName();

    /**
     * Type of the request bodies
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * GETs a web service
     *
     * @param url        the url
     * @param bearerAuth the Authorization header value
     * @return the answer's body
     * @throws VPRestCallException when the server answers with an error
     * @throws IOException         when the server can't be reached
     */
    public static String callRestWS(HttpUrl url, String bearerAuth) throws VPRestCallException, IOException {
        return call(newRequest(url, bearerAuth).get());
    }

    /**
     * POSTs a JSON body to a web service
     *
     * @param url        the url
     * @param body       the JSON body
     * @param bearerAuth the Authorization header value
     * @return the answer's body
     * @throws VPRestCallException when the server answers with an error
     * @throws IOException         when the server can't be reached
     */
    public static String callPostRestWS(HttpUrl url, String body, String bearerAuth) throws VPRestCallException, IOException {
        return call(newRequest(url, bearerAuth).post(jsonBody(body)));
    }

    /**
     * PUTs a JSON body to a web service
     *
     * @param url        the url
     * @param body       the JSON body, null for none
     * @param bearerAuth the Authorization header value
     * @return the answer's body
     * @throws VPRestCallException when the server answers with an error
     * @throws IOException         when the server can't be reached
     */
    public static String callPutRestWS(HttpUrl url, String body, String bearerAuth) throws VPRestCallException, IOException {
        return call(newRequest(url, bearerAuth).put(jsonBody(body)));
    }

    private static Request.Builder newRequest(HttpUrl url, String bearerAuth) throws IOException {
        if (url == null) {
            throw new IOException("No valid url");
        }
        return new Request.Builder().url(url).header("Authorization", bearerAuth);
    }

    private static RequestBody jsonBody(String body) {
        return RequestBody.create(JSON, body == null ? "" : body);
    }

    private static String call(Request.Builder request) throws VPRestCallException, IOException {
        // The asynctasks create RestClientManager before they call here, so the instance exists.
        Response response = RestClientManager.getInstance(null).getClient().newCall(request.build()).execute();
        String body = response.body().string();
        Log.v(TAG, response.code() + " from " + response.request().urlString());
        if (!response.isSuccessful()) {
            throw new VPRestCallException("HTTP " + response.code(), body);
        }
        return body;
    }
}

package com.tellelin.android.network.rest;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tellelin.android.data.UserDTO;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkImageManager;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

/**
 * Manages the REST client for HTTP(s) requests
 */
public class RestClientManager {

    /**
     * The tag for logs
     */
    private static final String TAG = RestClientManager.class.getSimpleName();

    /**
     * Number of thumbnails in cache
     */
    private static final int NB_THUMBNAIL_IN_CACHE = 100;

    /**
     * Singleton instance
     */
    private static RestClientManager mInstance;

    /**
     * Network image manager
     */
    private NetworkImageManager networkImageManager;

    /**
     * Activity context
     */
    private Context mContext;

    /**
     * User Manager
     */
    private UserManager userManager;

    /**
     * Volley request queue
     */
    private RequestQueue mRequestQueue;

    /**
     * Constructor
     *
     * @param context the activity context
     */
    private RestClientManager(Context context) {
        mContext = context;
        // Runs after mContext is set because it builds the queue from it. mRequestQueue is still
        // null here, so this call always creates the queue.
        mRequestQueue = getRequestQueue();
    }

    /**
     * Gets the singleton instance of RestClientManager
     *
     * @param context the activity context
     * @return the RestClientManager instance
     */
    public static RestClientManager getInstance(Context context) {
        // Not synchronized. Only the first context passed in is kept, and later arguments are
        // ignored. The two managers are set after construction, so the constructor must not use
        // them.
        if (mInstance == null) {
            mInstance = new RestClientManager(context);
            mInstance.networkImageManager = NetworkImageManager.getInstance(context);
            mInstance.userManager = UserManager.getInstance(context);
        }
        return mInstance;
    }

    /**
     * Builds the client with an appAuth Http Authenticator
     *
     * @return the client
     */
    public OkHttpClient getClient() {
        // Builds a new client on every call, so the timeouts and authenticator apply only to this
        // instance.
        OkHttpClient httpClient = new OkHttpClient();

        httpClient.setAuthenticator(new Authenticator() {
            @Override
            public Request authenticate(Proxy proxy, Response response) {
                // On a challenge, resends the same request with its Authorization header replaced
                // by the user's current bearer string.
                return response.request().newBuilder().header("Authorization", userManager.getFullBearerAuthString()).build();
            }

            @Override
            public Request authenticateProxy(Proxy proxy, Response response) {
                return response.request().newBuilder().header("Authorization", userManager.getFullBearerAuthString()).build();
            }
        });

        // Each phase has its own 20-second limit, so one call can take longer than 20 seconds in
        // total.
        httpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        httpClient.setReadTimeout(20, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(20, TimeUnit.SECONDS);

        return httpClient;


    }

    /**
     * Return a simple image loader with default connection timeout
     *
     * @return the ImageLoader
     */
    public ImageLoader getImageLoader() {
        return networkImageManager.getImageLoader();
    }

    /**
     * @return the ImageLoader with required timeout
     */
    public ImageLoader getImageLoaderWithTimeout() {
        return networkImageManager.getImageLoaderWithTimeout();
    }

    /**
     * Returns the Request queue with an associated HurlStack
     *
     * @return the queue
     */
    public RequestQueue getRequestQueue() {
        // Created on first use and then reused for the life of the singleton.
        if (mRequestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            HurlStack httpStack = new HurlStack();

            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext(), httpStack);
        }
        return mRequestQueue;
    }

    /**
     * Gets the current user's server url
     *
     * @return The server url
     */
    public String getServerURL() {
        UserDTO currentUser = userManager.getCurrentUser();
        // With no user the base is empty, so callers get a path-only URL such as
        // "/vms-portal/...".
        if (currentUser == null) {
            return "";
        }
        return currentUser.getServer();
    }

    /**
     * Creates an image loader with the request queue
     *
     * @param loaderListener the image loader listener
     * @param errorListener  the error listener
     * @return the image loader
     */
    public ImageLoader getImageLoader(com.android.volley.Response.Listener<Bitmap> loaderListener,
                                      com.android.volley.Response.ErrorListener errorListener) {
        return networkImageManager.createImageLoader(loaderListener, errorListener);
    }

    /**
     * Closes connections for further requests
     */
    public void closeRestConnections() {
    }


}

package com.tellelin.android.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Gives the Volley image loaders of the app; they share one queue and one memory cache
 */
public class NetworkImageManager {

    /**
     * Number of images in cache
     */
    private static final int NB_IMAGES_IN_CACHE = 100;

    /**
     * Timeout of the loader with timeout, in milliseconds
     */
    private static final int IMAGE_TIMEOUT_MS = 30000;

    /**
     * Singleton instance
     */
    private static NetworkImageManager mInstance;

    private final RequestQueue requestQueue;

    private final ImageLoader.ImageCache imageCache;

    private ImageLoader imageLoader;

    private ImageLoader imageLoaderWithTimeout;

    private NetworkImageManager(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        final LruCache<String, Bitmap> cache = new LruCache<>(NB_IMAGES_IN_CACHE);
        imageCache = new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        };
    }

    /**
     * Gets the singleton instance of NetworkImageManager
     *
     * @param context a context
     * @return the NetworkImageManager instance
     */
    public static NetworkImageManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NetworkImageManager(context);
        }
        return mInstance;
    }

    /**
     * @return the image loader with Volley's default timeout
     */
    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(requestQueue, imageCache);
        }
        return imageLoader;
    }

    /**
     * @return the image loader whose requests wait longer, without retry
     */
    public ImageLoader getImageLoaderWithTimeout() {
        if (imageLoaderWithTimeout == null) {
            imageLoaderWithTimeout = new ImageLoader(requestQueue, imageCache) {
                @Override
                protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                                                           ImageView.ScaleType scaleType, String cacheKey) {
                    Request<Bitmap> request = super.makeImageRequest(requestUrl, maxWidth, maxHeight, scaleType, cacheKey);
                    request.setRetryPolicy(new DefaultRetryPolicy(IMAGE_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    return request;
                }
            };
        }
        return imageLoaderWithTimeout;
    }

    /**
     * Creates an image loader that loads each image anew, without the cache, and hands it, or the
     * error, to the given listeners
     *
     * @param loaderListener the listener of loaded images
     * @param errorListener  the listener of errors
     * @return the image loader
     */
    public ImageLoader createImageLoader(final Response.Listener<Bitmap> loaderListener,
                                        final Response.ErrorListener errorListener) {
        return new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return null;
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
            }
        }) {
            @Override
            protected void onGetImageSuccess(String cacheKey, Bitmap response) {
                super.onGetImageSuccess(cacheKey, response);
                loaderListener.onResponse(response);
            }

            @Override
            protected void onGetImageError(String cacheKey, VolleyError error) {
                super.onGetImageError(cacheKey, error);
                errorListener.onErrorResponse(error);
            }
        };
    }
}

/*
 * Holds one Volley request queue for the app's HTTP calls, which other managers reach through
 * addToRequestQueue. It also holds an ImageLoader that runs on the same queue; both are built
 * once, on the first getInstance call.
 */
package com.fenvozo.messenger.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue for the messenger's HTTP calls and an image loader with a small memory cache.
 */
public class RequestManager {
    /**
     * LruCache counts entries by default, so this keeps up to 20 bitmaps regardless of their size.
     */
    private static final int IMAGE_CACHE_COUNT = 20;
    private static RequestManager requestManager;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private RequestManager(Context context) {
        // The application context keeps the singleton from holding on to whichever Activity first
        // called getInstance.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(IMAGE_CACHE_COUNT);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (requestManager == null) {
            requestManager = new RequestManager(context);
        }
        return requestManager;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}

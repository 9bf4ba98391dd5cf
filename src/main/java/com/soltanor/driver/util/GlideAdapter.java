/*
 * Wraps Glide's RequestManager lookup so that image work started from an activity, fragment or
 * context does not throw into the caller. A private with overload obtains the manager and logs any
 * throwable, returning null. The public overloads pass that result to a listener through config or
 * load. config runs a setup callback and swallows its exceptions, while load runs a blocking
 * bitmap callback and returns null when the manager or the callback fails.
 */
package com.soltanor.driver.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.concurrent.ExecutionException;

public class GlideAdapter {
    private static final String TAG = "GlideAdapter";

    private GlideAdapter() {
    }

    //region OnConfigure
    public static void with(Activity activity, OnConfigurationListener listener) {
        // Passing a FragmentActivity picks the more specific FragmentActivity overload below, not
        // this one.
        config(listener, with(activity));
    }

    public static void with(Context context, OnConfigurationListener listener) {
        config(listener, with(context));
    }

    public static void with(Fragment fragment, OnConfigurationListener listener) {
        config(listener, with(fragment));
    }

    public static void with(android.support.v4.app.Fragment fragment, OnConfigurationListener listener) {
        config(listener, with(fragment));
    }

    public static void with(FragmentActivity activity, OnConfigurationListener listener) {
        config(listener, with(activity));
    }
    //endregion

    private static void config(OnConfigurationListener listener, RequestManager requestManager) {
        // A null manager means Glide.with threw, so the listener is skipped entirely rather than
        // handed null.
        if (requestManager != null) {
            try {
                // Exceptions from the caller's request setup are logged and swallowed, so a failed
                // configuration is silent to the caller; Errors are not caught here.
                listener.onConfigure(requestManager);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }

    //region OnLoad
    public static Bitmap with(Activity activity, OnLoadListener listener) throws ExecutionException, InterruptedException {
        // Returns null instead of a bitmap when Glide can't be reached for this activity or when
        // the listener throws.
        return load(listener, with(activity));
    }

    public static Bitmap with(Context context, OnLoadListener listener) throws ExecutionException, InterruptedException {
        return load(listener, with(context));
    }

    public static Bitmap with(Fragment fragment, OnLoadListener listener) throws ExecutionException, InterruptedException {
        return load(listener, with(fragment));
    }

    public static Bitmap with(android.support.v4.app.Fragment fragment, OnLoadListener listener) throws ExecutionException, InterruptedException {
        return load(listener, with(fragment));
    }

    public static Bitmap with(FragmentActivity activity, OnLoadListener listener) throws ExecutionException, InterruptedException {
        return load(listener, with(activity));
    }
    //endregion

    private static Bitmap load(OnLoadListener listener, RequestManager requestManager) throws ExecutionException, InterruptedException {
        // The declared ExecutionException and InterruptedException are Exceptions too and are
        // caught below, so callers get null rather than either exception.
        if (requestManager != null) {
            try {
                return listener.onLoad(requestManager);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
        return null;
    }

    /**
     * Glide.with throws for a destroyed activity; catching Throwable turns that and any other
     * failure into null, which config and load treat as skip.
     */
    private static RequestManager with(Activity activity) {
        try {
            return Glide.with(activity);
        } catch (Throwable t) {
            Log.e(TAG, "", t);
            return null;
        }
    }

    private static RequestManager with(Context context) {
        try {
            return Glide.with(context);
        } catch (Throwable t) {
            Log.e(TAG, "", t);
            return null;
        }
    }

    /**
     * Platform fragment; the support-library fragment has its own overload so each resolves to the
     * matching Glide.with.
     */
    private static RequestManager with(Fragment fragment) {
        try {
            return Glide.with(fragment);
        } catch (Throwable t) {
            Log.e(TAG, "", t);
            return null;
        }
    }

    private static RequestManager with(android.support.v4.app.Fragment fragment) {
        try {
            return Glide.with(fragment);
        } catch (Throwable t) {
            Log.e(TAG, "", t);
            return null;
        }
    }

    private static RequestManager with(FragmentActivity activity) {
        try {
            return Glide.with(activity);
        } catch (Throwable t) {
            Log.e(TAG, "", t);
            return null;
        }
    }

    public interface OnConfigurationListener {
        void onConfigure(RequestManager requestManager);
    }

    /**
     * Declares the exceptions of a blocking future get, so implementations can call it directly;
     * load catches them.
     */
    public interface OnLoadListener {
        Bitmap onLoad(RequestManager requestManager) throws InterruptedException, ExecutionException;
    }
}

/*
 * Small RxJava 1 helpers: an unsubscribe that tolerates null or finished subscriptions, a function
 * that unwraps an API Response's result, and a wrapper that stops an action from throwing.
 */
package com.soltanor.driver.util;

import android.util.Log;

import com.soltanor.driver.model.api.Response;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

public class RxUtils {
    private RxUtils() {
        //no instance
    }

    public static void unsubscribe(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    public static <T> Func1<Response<T>, Observable<T>> response() {
        // Meant for flatMap; a null result is emitted as a null item, since Observable.just
        // accepts null in RxJava 1.
        return r -> Observable.just(r.getResult());
    }

    public static <T> Action1<T> safe(Action1<T> it) {
        return o -> {
            try {
                // Exceptions are logged rather than propagated, so the subscriber's onError is
                // never reached from this action.
                it.call(o);
            } catch (Exception e) {
                Log.e("RxUtils", "", e);
            }
        };
    }
}

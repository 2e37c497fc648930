/*
 * Subscription work runs on Schedulers.io(), and each emission is posted through a main-looper
 * Handler, so observers may touch views.
 */
package com.brinedor.weather.com.brinedor.rxkit;

import android.os.Handler;
import android.os.Looper;

import rx.Observable;
import rx.schedulers.Schedulers;

public class RxSchedulers {

    /**
     * Work on the I/O threads, results on the Android main thread.
     */
    public static <T> Observable.Transformer<T, T> applySchedulers() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return observable -> observable.subscribeOn(Schedulers.io()).observeOn(Schedulers.from(mainHandler::post));
    }
}

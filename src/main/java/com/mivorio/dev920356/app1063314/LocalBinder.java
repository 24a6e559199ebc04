package com.mivorio.dev920356.app1063314;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client of this process its service. The service is held weakly, so that a client
 * that keeps the binder doesn't keep the service.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}

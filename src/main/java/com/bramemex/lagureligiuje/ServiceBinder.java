/*
 * Lets a bound client get the service object itself, which AudioCacheServiceTest casts to
 * AudioCacheManager.
 */
package com.bramemex.lagureligiuje;

import android.os.Binder;

public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

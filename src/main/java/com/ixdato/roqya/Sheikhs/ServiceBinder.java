/*
 * Binder that holds one service instance, set once at construction, so a client in the same
 * process can call it directly.
 */
package com.ixdato.roqya.Sheikhs;

import android.os.Binder;

/** Hands a bound client the service itself. */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

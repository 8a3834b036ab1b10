/*
 * Wraps a service for local binding; the weak reference lets the service be collected, so the
 * client's get() may return null.
 */
package com.priteren.titanicringtonesoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

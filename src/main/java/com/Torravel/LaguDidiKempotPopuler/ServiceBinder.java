/*
 * The binder that a bound service hands to its clients: it holds a weak reference to the service.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.os.Binder;
import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

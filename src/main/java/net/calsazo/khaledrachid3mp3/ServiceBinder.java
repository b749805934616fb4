/*
 * The weak reference lets the service be collected while a client still holds this binder, so
 * clients must check get() for null.
 */
package net.calsazo.khaledrachid3mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** A local binder that hands a bound client its service, held weakly. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

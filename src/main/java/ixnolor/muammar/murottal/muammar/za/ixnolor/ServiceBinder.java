/*
 * Gives bound clients in the same process direct access to a service object through a weak
 * reference, so holding the binder never keeps the service alive.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a service that runs in the same process. Clients take the service
 * itself from serviceReference; the reference is weak, so it can yield null once the service is
 * gone.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}

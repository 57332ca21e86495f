/*
 * Lets a client in the same process reach the service object itself through the IBinder it
 * receives. get() returns null once the service has been collected, so clients must check it.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder handing the bound service to its clients: <code>binder.serviceReference.get()</code>.
 * The reference is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}

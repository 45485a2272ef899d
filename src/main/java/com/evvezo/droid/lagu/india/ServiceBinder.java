/*
 * Wraps a service in a Binder for in-process clients. These cast the IBinder from onBind back to
 * ServiceBinder and call service.get(), as the cache test does.
 */
package com.evvezo.droid.lagu.india;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services. It holds the service weakly, so a client that keeps
 * the binder after the service is gone gets null from service.get().
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<T>(service);
	}
}

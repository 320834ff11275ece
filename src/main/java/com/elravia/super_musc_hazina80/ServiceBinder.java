/*
 * Lets a bound client reach the local service object without the binder keeping it alive, so every
 * serviceRef.get() must be checked for null.
 */
package com.elravia.super_musc_hazina80;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service: {@link #serviceRef} gives the service itself.
 * The reference is weak, so a client may get null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}

/*
 * A ServiceBinder for AudioCacheService; it adds nothing but the constructor that passes the
 * service up.
 */
package com.elravia.super_musc_hazina80;

/**
 * The binder AudioCacheService hands to its clients; serviceRef gives the service.
 */
public class AudioCacheServiceBinder<T> extends ServiceBinder<T> {

	public AudioCacheServiceBinder(T service) {
		super(service);
	}
}

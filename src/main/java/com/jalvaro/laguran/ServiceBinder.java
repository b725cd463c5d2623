/*
 * Lets a client in the same process cast the binder it receives and reach the service through
 * getService.
 */
package com.jalvaro.laguran;

import android.os.Binder;

/**
 * Hands a local service to the client that binds it.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return this.service;
	}
}

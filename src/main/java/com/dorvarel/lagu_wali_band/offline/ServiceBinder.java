/*
 * Generic binder that holds one service reference, fixed when it is built; getService returns that
 * same object to whoever bound.
 */
package com.dorvarel.lagu_wali_band.offline;

import android.os.Binder;

/**
 * Binder a local service returns from onBind, so a client in the same process reaches the service
 * itself.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}

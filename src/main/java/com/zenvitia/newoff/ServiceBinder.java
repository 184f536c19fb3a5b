/*
 * A Binder holding one service instance, which getService returns to the bound client as is.
 */
package com.zenvitia.newoff;

import android.os.Binder;

/** Hands a bound client its service. */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}

/*
 * Lets a client bound in the same process reach the service object itself instead of a remote
 * interface.
 */
package com.LanraNex.SongOfCardiB;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that gives a bound client the service that made it, through service.get(). The reference
 * is weak, so a binder a client still holds does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
	/**
	 * get() returns null once the service has been collected, so a client must check the result
	 * before use.
	 */
	final WeakReference<T> service;

	public ServiceBinder(T service)
	{
		this.service = new WeakReference<>(service);
	}
}

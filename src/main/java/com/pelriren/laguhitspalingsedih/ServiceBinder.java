package com.pelriren.laguhitspalingsedih;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service; the weak reference keeps a kept binder from holding
 * on to a destroyed service.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder( T service )
	{
		serviceReference = new WeakReference<T>( service );
	}
}

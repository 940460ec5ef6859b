package com.mivorio.dev594165.app804808;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a local service to the clients that bind it; the reference does not keep the service alive. */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> reference;

	public ServiceBinder(T service) {
		reference = new WeakReference<>(service);
	}
}

package com.tallarix.wardamusic;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a service in this process to the clients that bind it. The reference is weak, so a
 * binder kept by a client does not keep a destroyed service alive.
 */
final class LocalBinder<T> extends Binder {

	final WeakReference<T> serviceRef;

	LocalBinder(T service) {
		this.serviceRef = new WeakReference<T>(service);
	}

}

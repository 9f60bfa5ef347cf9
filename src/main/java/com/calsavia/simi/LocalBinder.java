/*
 * Lets a client bound in the same process reach the service object directly. service.get() returns
 * null once the service has been collected.
 */
package com.calsavia.simi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound inside this process. It hands the service itself to the client, and
 * holds it weakly so a stale binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}

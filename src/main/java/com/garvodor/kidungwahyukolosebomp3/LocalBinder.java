package com.garvodor.kidungwahyukolosebomp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; clients of this process only.
 */
public class LocalBinder<S> extends Binder {

    final WeakReference<S> serviceRef;

    LocalBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}

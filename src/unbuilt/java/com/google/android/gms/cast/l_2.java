/*
 * Stores a zzak, a zzeg and two strings. On accept it passes them in that order to zzak.zza,
 * followed by the two framework arguments after casting them.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.cast.internal.zzs;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.internal.cast.zzeg;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * RemoteCall that hands its stored values, the zzs client and the TaskCompletionSource to
 * zzak.zza.
 */
final class l_2 implements RemoteCall {

    private final zzak service;
    private final zzeg eventData;
    private final String c;
    private final String d;

    l_2(final zzak service, final zzeg eventData, final String first, final String second) {
        this.service = service;
        this.eventData = eventData;
        this.c = first;
        this.d = second;
    }

    @Override
    public final void accept(final Object o, final Object o2) throws RemoteException {
        // The first argument must be a zzs and the second a TaskCompletionSource, or the casts
        // throw ClassCastException; a RemoteException from zzak propagates.
        service.zza(eventData, c, d, (zzs)o, (TaskCompletionSource)o2);
    }
}

/*
 * Holds a zzak, two strings and a zzbg. On accept it forwards them to zzak.zza, followed by the
 * two accept arguments.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.cast.internal.zzs;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * RemoteCall that hands its stored values, the zzs client and the TaskCompletionSource to
 * zzak.zza.
 */
final class n_2 implements RemoteCall {

    private final zzak service;
    private final String b;
    private final String c;
    private final zzbg extra;

    n_2(final zzak service, final String first, final String second, final zzbg extra) {
        this.service = service;
        this.b = first;
        this.c = second;
        this.extra = extra;
    }

    @Override
    public final void accept(final Object o, final Object o2) throws RemoteException {
        // The casts throw ClassCastException unless the arguments are a zzs and a
        // TaskCompletionSource; a RemoteException from zzak reaches the caller.
        service.zza(b, c, extra, (zzs)o, (TaskCompletionSource)o2);
    }
}

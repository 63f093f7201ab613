/*
 * A Cast API call that forwards a session id, an app id and a zzbg value to zzn.zza with itself as
 * result holder, after doExecute narrows the client to zzn. Only IllegalStateException is mapped
 * to an INVALID_REQUEST failure through zzaa. An IllegalArgumentException, unlike in i1_2,
 * propagates to the caller.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Calls zzn.zza with two strings and extra, passing itself as the callback.
 */
final class j1_2 extends Cast.a_2 {

    private final String sessionId;
    private final String appId;
    private final zzbg extra;

    j1_2(final Cast.CastApi.zza api, final GoogleApiClient client, final String sessionId, final String appId, final zzbg extra) {
        super(client);
        this.sessionId = sessionId;
        this.appId = appId;
        this.extra = extra;
    }

    @Override
    public final void doExecute(final Api.AnyClient client) throws RemoteException {
        zza((com.google.android.gms.cast.internal.zzn)client);
    }

    @Override
    public final void zza(final com.google.android.gms.cast.internal.zzn remoteService) throws RemoteException {
        try {
            remoteService.zza(sessionId, appId, extra, this);
        }
        catch (IllegalStateException ex) {
            zzaa(CastStatusCodes.INVALID_REQUEST);
        }
    }
}

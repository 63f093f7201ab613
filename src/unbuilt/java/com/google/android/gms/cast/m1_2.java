/*
 * A Cast API call with no arguments that asks zzn.zzb to run with itself as result holder.
 * doExecute narrows the client to zzn, and an IllegalStateException from zzn becomes an
 * INVALID_REQUEST failure through zzaa.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.cast.internal.zzy;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class m1_2 extends zzy {

    m1_2(final Cast.CastApi.zza api, final GoogleApiClient client) {
        super(client);
    }

    @Override
    public final void doExecute(final Api.AnyClient client) throws RemoteException {
        zza((com.google.android.gms.cast.internal.zzn)client);
    }

    @Override
    public final void zza(final com.google.android.gms.cast.internal.zzn remoteService) throws RemoteException {
        try {
            remoteService.zzb(this);
        }
        catch (IllegalStateException ex) {
            zzaa(CastStatusCodes.INVALID_REQUEST);
        }
    }
}

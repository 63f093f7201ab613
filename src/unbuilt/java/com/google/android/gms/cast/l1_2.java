/*
 * A Cast API call with no stored arguments. It calls zzn.zza with a fixed string literal and
 * itself as result holder, after doExecute narrows the client to zzn. An IllegalStateException
 * from zzn becomes an INVALID_REQUEST failure through zzaa.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.cast.internal.zzy;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class l1_2 extends zzy {

    l1_2(final Cast.CastApi.zza api, final GoogleApiClient client) {
        super(client);
    }

    @Override
    public final void doExecute(final Api.AnyClient client) throws RemoteException {
        zza((com.google.android.gms.cast.internal.zzn)client);
    }

    @Override
    public final void zza(final com.google.android.gms.cast.internal.zzn remoteService) throws RemoteException {
        try {
            remoteService.zza("", this);
        }
        catch (IllegalStateException e) {
            zzaa(CastStatusCodes.INVALID_REQUEST);
        }
    }
}

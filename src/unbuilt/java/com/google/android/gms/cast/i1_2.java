/*
 * A Cast API call that sends two strings to the connected zzn and registers itself as the result
 * holder. doExecute only narrows the generic client to zzn and delegates to zza.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.cast.internal.zzy;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class i1_2 extends zzy {

    private final String a;
    private final String b;

    i1_2(final Cast.CastApi.zza api, final GoogleApiClient client, final String first, final String second) {
        super(client);
        this.a = first;
        this.b = second;
    }

    @Override
    public final void doExecute(final Api.AnyClient client) throws RemoteException {
        // A client that is not a zzn throws ClassCastException.
        zza((com.google.android.gms.cast.internal.zzn)client);
    }

    @Override
    public final void zza(final com.google.android.gms.cast.internal.zzn remoteService) throws RemoteException {
        try {
            remoteService.zza(a, b, this);
        }
        catch (IllegalArgumentException | IllegalStateException ex) {
            // An IllegalArgumentException or IllegalStateException from zzn becomes an
            // INVALID_REQUEST failure instead of propagating.
            zzaa(CastStatusCodes.INVALID_REQUEST);
        }
    }
}

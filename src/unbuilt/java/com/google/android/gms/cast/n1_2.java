/*
 * A Cast API call for one session id that checks the id before contacting zzn. A null or empty id,
 * as judged by TextUtils.isEmpty, ends the call at once with a failed result carrying
 * INVALID_REQUEST and a fixed message. Otherwise it calls zzn.zza with the id and itself, and maps
 * an IllegalStateException to INVALID_REQUEST through zzaa.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.gms.cast.internal.zzy;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

final class n1_2 extends zzy {

    private final String sessionId;

    n1_2(final Cast.CastApi.zza api, final GoogleApiClient client, final String sessionId) {
        super(client);
        this.sessionId = sessionId;
    }

    @Override
    public final void doExecute(final Api.AnyClient client) throws RemoteException {
        zza((com.google.android.gms.cast.internal.zzn)client);
    }

    @Override
    public final void zza(final com.google.android.gms.cast.internal.zzn remoteService) throws RemoteException {
        if (TextUtils.isEmpty(sessionId)) {
            setResult(createFailedResult(new Status(CastStatusCodes.INVALID_REQUEST, "IllegalArgument: sessionId cannot be null or empty", null)));
            // Returning here keeps a call that has already failed from also reaching zzn.
            return;
        }
        try {
            remoteService.zza(sessionId, this);
        }
        catch (IllegalStateException e) {
            zzaa(CastStatusCodes.INVALID_REQUEST);
        }
    }
}

/*
 * Builds a launch request for one string on the Cast.a_2 base. doExecute casts the API client to
 * zzn and hands it to zza, which sends the string with fixed launch options and this object as the
 * callback.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Calls zzn.zza with the given string and a new LaunchOptions whose relaunch-if-running flag is
 * false.
 */
final class h1_2 extends Cast.a_2 {

    private final String sessionId;

    h1_2(final Cast.CastApi.zza api, final GoogleApiClient client, final String sessionId) {
        super(client);
        this.sessionId = sessionId;
    }

    @Override
    public final void doExecute(final Api.AnyClient client) throws RemoteException {
        // The cast throws ClassCastException if the client is not a zzn.
        zza((com.google.android.gms.cast.internal.zzn)client);
    }

    @Override
    public final void zza(final com.google.android.gms.cast.internal.zzn remoteService) throws RemoteException {
        try {
            final LaunchOptions launchOptions = new LaunchOptions();
            // Relaunch is always off here, so callers of this request cannot turn it on.
            launchOptions.setRelaunchIfRunning(false);
            remoteService.zza(sessionId, launchOptions, this);
        }
        catch (IllegalStateException e) {
            // An IllegalStateException from the service becomes a failure with status
            // INVALID_REQUEST instead of propagating.
            this.zzaa(CastStatusCodes.INVALID_REQUEST);
        }
    }
}

/*
 * Builds the Cast API client. It takes the context, looper, settings and both listeners, adds four
 * fields read from the Cast.CastOptions, and uses them all to create a new zzn.
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.Preconditions;

final class g1_2 extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options,
                                 GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
        // A non-CastOptions object throws ClassCastException here. Null passes the cast and is
        // caught by the check below.
        Cast.CastOptions castOptions = (Cast.CastOptions)options;
        // Null options end the build with NullPointerException carrying this message.
        Preconditions.checkNotNull(castOptions, "Setting the API options is required.");
        return new com.google.android.gms.cast.internal.zzn(context, looper, settings, castOptions.zzal, castOptions.zzan, castOptions.zzam, castOptions.extras, callbacks, listener);
    }
}

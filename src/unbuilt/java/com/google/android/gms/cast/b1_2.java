package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

/**
 * Request that passes the inherited a, a double value and JSON data to zzhx.zza.
 */
final class b1_2 extends RemoteMediaPlayer.b_2 {

    private final RemoteMediaPlayer f;
    private final double d;
    private final JSONObject e;

    b1_2(final RemoteMediaPlayer player, final GoogleApiClient client, final double value, final JSONObject data) {
        this.f = player;
        // b_2 is an inner class, so its enclosing RemoteMediaPlayer must be bound through
        // player.super(client).
        player.super(client);
        this.d = value;
        this.e = data;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) throws zzal {
        f.zzhx.zza(a, d, e);
    }
}

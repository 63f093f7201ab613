package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

/**
 * Request that passes only JSON data to zzhx.zza.
 */
final class o0_2 extends RemoteMediaPlayer.b_2 {
    private final RemoteMediaPlayer e;

    private final JSONObject d;

    o0_2(final RemoteMediaPlayer player, final GoogleApiClient client, final JSONObject data) {
        this.e = player;
        player.super(client);
        this.d = data;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) throws zzal {
        // Only d varies; the rest are fixed at 0, -1L, null, -1 and null.
        e.zzhx.zza(a, 0, -1L, null, -1, null, d);
    }
}

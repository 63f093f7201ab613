package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

/**
 * Request that passes items and JSON data to zzhx.zza.
 */
final class n0_2 extends RemoteMediaPlayer.b_2 {

    private final RemoteMediaPlayer f;
    private final MediaQueueItem[] d;
    private final JSONObject e;

    n0_2(final RemoteMediaPlayer player, final GoogleApiClient client, final MediaQueueItem[] items, final JSONObject data) {
        this.f = player;
        player.super(client);
        this.d = items;
        this.e = data;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) throws zzal {
        // Only d and e vary; 0, -1L, 0 and two nulls are fixed.
        f.zzhx.zza(a, 0, -1L, d, 0, null, e);
    }
}

package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

/**
 * Request that passes items, an index and JSON data to zzhx.zza.
 */
final class l0_2 extends RemoteMediaPlayer.b_2 {

    private final RemoteMediaPlayer g;
    private final MediaQueueItem[] d;
    private final int e;
    private final JSONObject f;

    l0_2(final RemoteMediaPlayer player, final GoogleApiClient client, final MediaQueueItem[] items, final int index, final JSONObject data) {
        this.g = player;
        player.super(client);
        this.d = items;
        this.e = index;
        this.f = data;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) throws zzal {
        // Only d, e and f vary; 0, -1 and -1L are fixed.
        g.zzhx.zza(a, d, e, 0, -1, -1L, f);
    }
}

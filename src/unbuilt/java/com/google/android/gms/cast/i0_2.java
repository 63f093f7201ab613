package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

/**
 * Request that forwards the item array, two ints, a long and JSON data to zzhx.zza.
 */
final class i0_2 extends RemoteMediaPlayer.b_2 {

    private final RemoteMediaPlayer i;
    private final MediaQueueItem[] d;
    private final int e;
    private final int f;
    private final long g;
    private final JSONObject h;

    i0_2(final RemoteMediaPlayer player, final GoogleApiClient client, final MediaQueueItem[] items, final int startIndex, final int repeatMode, final long position, final JSONObject data) {
        this.i = player;
        player.super(client);
        this.d = items;
        this.e = startIndex;
        this.f = repeatMode;
        this.g = position;
        this.h = data;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) {
        // Arguments follow constructor order: inherited a, then d, e, f, g, h.
        i.zzhx.zza(a, d, e, f, g, h);
    }
}

package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

/**
 * Request that sends a single item through the zzhx.zza overload that takes an item array.
 */
final class k0_2 extends RemoteMediaPlayer.b_2 {

    private final RemoteMediaPlayer h;
    private final MediaQueueItem d;
    private final int e;
    private final long f;
    private final JSONObject g;

    k0_2(final RemoteMediaPlayer player, final GoogleApiClient client, final MediaQueueItem item, final int index, final long position, final JSONObject jsonObject) {
        this.h = player;
        player.super(client);
        this.d = item;
        this.e = index;
        this.f = position;
        this.g = jsonObject;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) throws zzal {
        // The item is wrapped in a one-element array; two fixed zeros sit between index e and
        // position f.
        h.zzhx.zza(a, new MediaQueueItem[]{d}, e, 0, 0, f, g);
    }
}

/*
 * A RemoteMediaPlayer request carrying only an item array and JSON data. When a runs, it calls the
 * zzhx.zza overload that takes the item array as its fourth argument.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class n0_2 extends RemoteMediaPlayer.b_2 {

    private final RemoteMediaPlayer player;
    private final MediaQueueItem[] items;
    private final JSONObject data;

    /**
     * A null or empty items array is stored as given; no check is made here.
     */
    n0_2(final RemoteMediaPlayer player, final GoogleApiClient client, final MediaQueueItem[] items, final JSONObject data) {
        this.player = player;
        player.super(client);
        this.items = items;
        this.data = data;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) throws zzal {
        // Only items and data vary; 0, -1L, 0 and two nulls are fixed.
        player.zzhx.zza(a, 0, -1L, items, 0, null, data);
    }
}

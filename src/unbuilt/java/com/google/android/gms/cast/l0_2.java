/*
 * A RemoteMediaPlayer request holding an item array, an index and JSON data. When a runs, it
 * forwards them with the inherited a to the seven-argument zzhx.zza.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class l0_2 extends RemoteMediaPlayer.b_2 {

    private final RemoteMediaPlayer player;
    private final MediaQueueItem[] items;
    private final int index;
    private final JSONObject data;

    l0_2(final RemoteMediaPlayer player, final GoogleApiClient client, final MediaQueueItem[] items, final int index, final JSONObject data) {
        this.player = player;
        player.super(client);
        this.items = items;
        this.index = index;
        this.data = data;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) throws zzal {
        // Only items, index and data vary; 0, -1 and -1L are fixed.
        player.zzhx.zza(a, items, index, 0, -1, -1L, data);
    }
}

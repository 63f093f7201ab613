/*
 * A RemoteMediaPlayer request for one MediaQueueItem with an index, a position and JSON data. It
 * reuses the seven-argument zzhx.zza that the array requests call.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class k0_2 extends RemoteMediaPlayer.b_2 {

    private final RemoteMediaPlayer player;
    private final MediaQueueItem item;
    private final int index;
    private final long position;
    private final JSONObject jsonObject;

    k0_2(final RemoteMediaPlayer player, final GoogleApiClient client, final MediaQueueItem item, final int index, final long position, final JSONObject jsonObject) {
        this.player = player;
        player.super(client);
        this.item = item;
        this.index = index;
        this.position = position;
        this.jsonObject = jsonObject;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) throws zzal {
        // The item is wrapped in a one-element array; two fixed zeros sit between index and
        // position.
        player.zzhx.zza(a, new MediaQueueItem[]{item}, index, 0, 0, position, jsonObject);
    }
}

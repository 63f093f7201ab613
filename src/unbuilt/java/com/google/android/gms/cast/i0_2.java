/*
 * A RemoteMediaPlayer request that stores an item array, a start index, a repeat mode, a position
 * and JSON data. When a runs, it hands all of them, in that order and after the inherited a, to
 * the player's zzhx.zza.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class i0_2 extends RemoteMediaPlayer.b_2 {

    private final RemoteMediaPlayer player;
    /**
     * Kept by reference as the caller passed it.
     */
    private final MediaQueueItem[] items;
    private final int startIndex;
    private final int repeatMode;
    private final long position;
    private final JSONObject data;

    i0_2(final RemoteMediaPlayer player, final GoogleApiClient client, final MediaQueueItem[] items, final int startIndex, final int repeatMode, final long position, final JSONObject data) {
        this.player = player;
        player.super(client);
        this.items = items;
        this.startIndex = startIndex;
        this.repeatMode = repeatMode;
        this.position = position;
        this.data = data;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) {
        // Arguments follow constructor order: inherited a, then items, startIndex, repeatMode, position, data.
        player.zzhx.zza(a, items, startIndex, repeatMode, position, data);
    }
}

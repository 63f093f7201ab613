/*
 * A RemoteMediaPlayer request with no arguments of its own; when a runs, it calls the player's
 * zzhx.zzb with only the inherited a.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

final class c1_2 extends RemoteMediaPlayer.b_2 {
    private final RemoteMediaPlayer player;

    c1_2(final RemoteMediaPlayer player, final GoogleApiClient client) {
        this.player = player;
        player.super(client);
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) {
        player.zzhx.zzb(a);
    }
}

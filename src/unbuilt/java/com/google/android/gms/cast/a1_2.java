/*
 * A RemoteMediaPlayer request that keeps a boolean flag and a JSON object from construction. When
 * a runs, it forwards them with the inherited a to the player's zzhx.zza.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class a1_2 extends RemoteMediaPlayer.b_2 {
    private final RemoteMediaPlayer player;
    private final boolean flag;
    private final JSONObject data;

    a1_2(final RemoteMediaPlayer player, final GoogleApiClient client, final boolean flag, final JSONObject data) {
        this.player = player;
        // Binds the inherited request to this player and the given client.
        player.super(client);
        this.flag = flag;
        this.data = data;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) throws zzal {
        player.zzhx.zza(a, flag, data);
    }
}

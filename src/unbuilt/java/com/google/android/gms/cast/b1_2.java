/*
 * A RemoteMediaPlayer request that keeps a double value and a JSON object from construction. When
 * a runs, it forwards them with the inherited a to the player's zzhx.zza.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class b1_2 extends RemoteMediaPlayer.b_2 {

    private final RemoteMediaPlayer player;
    private final double value;
    private final JSONObject data;

    b1_2(final RemoteMediaPlayer player, final GoogleApiClient client, final double value, final JSONObject data) {
        this.player = player;
        // Binds the inherited request to this player and the given client.
        player.super(client);
        this.value = value;
        this.data = data;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) throws zzal {
        player.zzhx.zza(a, value, data);
    }
}

/*
 * A RemoteMediaPlayer request that stores an int id array and JSON data. When a runs, it passes
 * them with the inherited a to the player's zzhx.zza.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class m0_2 extends RemoteMediaPlayer.b_2 {
    private final RemoteMediaPlayer player;
    private final int[] ids;
    private final JSONObject data;

    m0_2(final RemoteMediaPlayer player, final GoogleApiClient client, final int[] ids, final JSONObject data) {
        this.player = player;
        player.super(client);
        // Kept by reference, so later changes the caller makes to the array are seen when a runs.
        this.ids = ids;
        this.data = data;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) throws zzal {
        player.zzhx.zza(a, ids, data);
    }
}

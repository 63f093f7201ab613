/*
 * A RemoteMediaPlayer request carrying only JSON data. When a runs, it calls the same zzhx.zza
 * overload as n0_2, passing a null item array and -1 where n0_2 passes 0.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

final class o0_2 extends RemoteMediaPlayer.b_2 {
    private final RemoteMediaPlayer player;

    private final JSONObject data;

    o0_2(final RemoteMediaPlayer player, final GoogleApiClient client, final JSONObject data) {
        this.player = player;
        player.super(client);
        this.data = data;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) throws zzal {
        // Only data varies; the rest are fixed at 0, -1L, null, -1 and null.
        player.zzhx.zza(a, 0, -1L, null, -1, null, data);
    }
}

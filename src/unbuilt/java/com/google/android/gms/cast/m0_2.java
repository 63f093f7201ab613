package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

/**
 * Request that passes the inherited a, an int array and JSON data to zzhx.zza.
 */
final class m0_2 extends RemoteMediaPlayer.b_2 {
    private final RemoteMediaPlayer f;
    private final int[] d;
    private final JSONObject e;

    m0_2(final RemoteMediaPlayer player, final GoogleApiClient client, final int[] ids, final JSONObject data) {
        this.f = player;
        player.super(client);
        // The array is kept by reference, so later changes by the caller remain visible.
        this.d = ids;
        this.e = data;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) throws zzal {
        f.zzhx.zza(a, d, e);
    }
}

package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Request that passes the inherited a and a long array to zzhx.zza.
 */
final class g0_2 extends RemoteMediaPlayer.b_2{
    private final RemoteMediaPlayer player;
    private final long[] ids;

    g0_2(final RemoteMediaPlayer player, final GoogleApiClient client, final long[] ids) {
        this.player = player;
        player.super(client);
        // The array is kept by reference, so later changes by the caller remain visible through ids.
        this.ids = ids;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) throws zzal {
        player.zzhx.zza(a, ids);
    }
}

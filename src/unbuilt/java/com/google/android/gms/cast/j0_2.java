/*
 * Sends a text track style through the player's zzhx, together with the inherited a, when the base
 * request runs.
 */
package com.google.android.gms.cast;

import com.google.android.gms.cast.internal.zzal;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Request that passes the inherited a and a TextTrackStyle to zzhx.zza.
 */
final class j0_2 extends RemoteMediaPlayer.b_2 {

    private final RemoteMediaPlayer player;
    private final TextTrackStyle style;

    j0_2(final RemoteMediaPlayer player, final GoogleApiClient client, final TextTrackStyle style) {
        this.player = player;
        // b_2 is an inner class, so player.super(client) binds it to its enclosing player.
        player.super(client);
        this.style = style;
    }

    @Override
    protected final void a(final com.google.android.gms.cast.internal.zzn remoteService) throws zzal {
        // The remoteService argument is unused; the call goes through the player's zzhx.
        player.zzhx.zza(a, style);
    }
}

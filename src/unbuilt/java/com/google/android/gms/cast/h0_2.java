/*
 * Adapts zzai events to a RemoteMediaPlayer. The preload, queue, metadata and general status
 * updates go to the player method of the same name. The ad-break update and every zzb, zzc and zza
 * callback are ignored, so the player never sees them.
 */
package com.google.android.gms.cast;

final class h0_2 implements com.google.android.gms.cast.internal.zzai {
    private final RemoteMediaPlayer player;

    h0_2(final RemoteMediaPlayer player) {
        this.player = player;
    }

    @Override
    public final void onPreloadStatusUpdated() {
        player.onPreloadStatusUpdated();
    }

    @Override
    public final void onQueueStatusUpdated() {
        player.onQueueStatusUpdated();
    }

    @Override
    public final void onMetadataUpdated() {
        player.onMetadataUpdated();
    }

    @Override
    public final void onStatusUpdated() {
        player.onStatusUpdated();
    }

    /**
     * Ad-break updates stop here and never reach the player.
     */
    @Override
    public final void onAdBreakStatusUpdated() {
        // Empty
    }

    @Override
    public final void zzb(final int[] ids) {
        // Empty
    }

    @Override
    public final void zzc(final int[] ids) {
        // Empty
    }

    @Override
    public final void zza(final int[] ids, final int test) {
        // Empty
    }

    @Override
    public final void zza(final int ids[]) {
        // Empty
    }

    @Override
    public final void zza(final MediaQueueItem[] items) {
        // Empty
    }
}

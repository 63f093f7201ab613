/*
 * Wraps a status as a media channel result with no custom data.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

/**
 * Result that carries only a status; getCustomData always returns null.
 */
final class e1_2 implements RemoteMediaPlayer.MediaChannelResult {

    private final Status status;

    /**
     * The request argument is not kept; only the status is stored, as given, and getStatus later
     * returns it.
     */
    e1_2(final RemoteMediaPlayer.b_2 request, final Status status) {
        this.status = status;
    }

    @Override
    public final Status getStatus() {
        return status;
    }

    @Override
    public final JSONObject getCustomData() {
        return null;
    }
}

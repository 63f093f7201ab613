/*
 * Reports failures back to the player. When a result is not successful, it calls zzhx.zzb with the
 * stored request id and the status code. A successful result does nothing.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

final class d1_2 implements ResultCallback {
    private final RemoteMediaPlayer.a_2 outer;
    private final long requestId;

    d1_2(RemoteMediaPlayer.a_2 outer, long requestId) {
        this.outer = outer;
        this.requestId = requestId;
    }

    @Override
    public final void onResult(final Result result) {
        // Every result delivered here must be a Status; any other type throws ClassCastException.
        final Status status = (Status)result;
        if (!status.isSuccess()) {
            outer.this$0.zzhx.zzb(this.requestId, status.getStatusCode());
        }
    }
}

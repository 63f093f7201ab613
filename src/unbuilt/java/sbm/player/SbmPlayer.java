/*
 * Drives a player from a server-sent-events client whose URL comes from the "sbm_url" argument.
 * The constructor only validates that URL. connect() creates a new SbmSseClient wired to the
 * shared listener, and stop() and abort() close it and clear the field. The listener ignores
 * callbacks from any other client object. It passes event bundles to onSseMessage only while state
 * is 2002, and maps client state codes to player states.
 */
package sbm.player;

import android.content.Context;
import android.os.Bundle;

import df.Logger2;
import df.Strings;

import java.util.UUID;

/** Player driven by an SBM server-sent-events client. */
public final class SbmPlayer extends BasePlayer {
    private static final String TAG = Strings.tag("SbmPlayer");

    private final SbmSseClient.SbmSseListener listener = new SbmSseClient.SbmSseListener() {
        @Override
        public void onEvent(SbmSseClient client, Bundle bundle) {
            // Comparing with the current field turns callbacks from a replaced or released client
            // into no-ops.
            if (SbmPlayer.this.client == client && state == 2002) {
                onSseMessage(bundle);
            }
        }

        @Override
        public void onStateChanged(SbmSseClient client, int state) {
            if (SbmPlayer.this.client == client) {
                switch (state) {
                    case 5202:
                        SbmPlayer.this.setState(203);
                        break;

                    case 5204:
                        SbmPlayer.this.setState(202);

                        // Reconnect, at most 10 times
                        if (retryCount < 10) {
                            // retryCount is private and is never reset in this class, so the ten
                            // reconnects are a budget for the player's lifetime. After the tenth,
                            // a 5204 only sets state 202.
                            retryCount++;
                            connect();
                        }

                        break;

                    case 5201:
                    case 5203:
                        break;

                    default:
                        Logger2.e(TAG, state, "onSbmSseClientStateChanged");
                }
            }
        }
    };

    private SbmSseClient client;
    private int retryCount;

    public SbmPlayer(Context context, Bundle args) {
        super(context, args);

        final String url = args.getString("sbm_url");

        // The null check runs first, so a missing argument fails here rather than in connect().
        if (url == null || !url.startsWith("http")) {
            throw new IllegalArgumentException("Invalid settings.SETTINGS_SBM_URL: \"" + url + "\"");
        }

        // Only the substring's presence is checked; its value is not.
        if (!url.contains("sbmid=")) {
            throw new IllegalArgumentException(
                    "settings.SETTINGS_SBM_URL doesn't have a \"sbmid\" parameter: \"" + url + "\"");
        }
    }

    private void releaseClient() {
        if (client != null) {
            client.close();
            // Clearing the field makes the listener reject later callbacks from the closed client,
            // and a repeated call does nothing.
            client = null;
        }
    }

    @Override
    protected String getTag() {
        return Strings.tag("SbmPlayer");
    }

    @Override
    protected void onReset() {
        // NOOP
    }

    @Override
    protected void connect() {
        setState(201);
        final String url = getArguments().getString("sbm_url");
        // The listener's identity check now follows this new client.
        client = new SbmSseClient(url, listener);
    }

    @Override
    protected void onProgress(int dur) {
        // NOOP
    }

    @Override
    protected boolean isSupported() {
        return true;
    }

    @Override
    protected void stop() {
        releaseClient();
        setState(204);
    }

    @Override
    protected void abort() {
        releaseClient();
        setState(205);
    }

    public static String randomId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public int getLoadPriority() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getStartPosition() {
        return 0;
    }

    @Override
    public boolean isLooping() {
        return false;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

}

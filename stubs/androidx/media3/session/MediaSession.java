// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
package androidx.media3.session;

import android.content.Context;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public final class MediaSession {
    private final Player player;
    final Callback callback;

    private MediaSession(Player player, Callback callback) {
        this.player = player;
        this.callback = callback;
    }

    public Player getPlayer() { return player; }

    /**
     * Does nothing here; the library's release frees the session, after which it cannot be used.
     */
    public void release() {}

    /** Decides what a connecting controller may do, and answers its commands. */
    public interface Callback {
        default ConnectionResult onConnect(MediaSession session, ControllerInfo controller) {
            // Grants no session commands by default here; the library's builder starts from its
            // default session commands.
            return new ConnectionResult.AcceptedResultBuilder(session).build();
        }

        default ListenableFuture<SessionResult> onCustomCommand(MediaSession session, ControllerInfo controller,
                SessionCommand customCommand, Bundle args) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }

        default ListenableFuture<MediaItemsWithStartPosition> onPlaybackResumption(MediaSession session,
                ControllerInfo controller) {
            return Futures.immediateFailedFuture(new UnsupportedOperationException());
        }
    }

    public static final class ControllerInfo {
        private final String packageName;

        ControllerInfo(String packageName) { this.packageName = packageName; }

        public String getPackageName() { return packageName; }
    }

    public static final class ConnectionResult {
        public final SessionCommands availableSessionCommands;

        private ConnectionResult(SessionCommands availableSessionCommands) {
            this.availableSessionCommands = availableSessionCommands;
        }

        public static final class AcceptedResultBuilder {
            private SessionCommands commands = SessionCommands.EMPTY;

            public AcceptedResultBuilder(MediaSession session) {}

            public AcceptedResultBuilder setAvailableSessionCommands(SessionCommands commands) {
                this.commands = commands;
                return this;
            }

            public ConnectionResult build() { return new ConnectionResult(commands); }
        }
    }

    public static final class MediaItemsWithStartPosition {
        public final List<MediaItem> mediaItems;
        public final int startIndex;
        public final long startPositionMs;

        public MediaItemsWithStartPosition(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
            this.mediaItems = mediaItems;
            this.startIndex = startIndex;
            this.startPositionMs = startPositionMs;
        }
    }

    public static final class Builder {
        private final Player player;
        private Callback callback = new Callback() {};

        public Builder(Context context, Player player) { this.player = player; }

        public Builder setCallback(Callback callback) { this.callback = callback; return this; }
        /**
         * Builds without checking that the session ID is unique, where the library throws if
         * another session with the same ID exists.
         */
        public MediaSession build() { return new MediaSession(player, callback); }
    }
}

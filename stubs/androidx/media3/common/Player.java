// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
package androidx.media3.common;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Declares only a subset of the library Player's constants, listener callbacks and methods.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ALL = 2;

    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    int COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM = 6;
    int COMMAND_SEEK_TO_PREVIOUS = 7;
    int COMMAND_SEEK_TO_NEXT_MEDIA_ITEM = 8;
    int COMMAND_SEEK_TO_NEXT = 9;

    /** Hears the player's events, on the main thread. */
    interface Listener {
        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayerError(PlaybackException error) {}
        default void onMetadata(Metadata metadata) {}
    }

    /** A set of COMMAND_ values. */
    final class Commands {
        public static final Commands EMPTY = new Commands(new HashSet<>());

        private final Set<Integer> commands;

        private Commands(Set<Integer> commands) { this.commands = commands; }

        public boolean contains(int command) { return commands.contains(command); }

        public Builder buildUpon() { return new Builder(commands); }

        public static final class Builder {
            private final Set<Integer> commands;

            /**
             * A builder comes only from buildUpon here, since this constructor is package-private;
             * the library also offers a public no-argument Builder.
             */
            Builder(Set<Integer> commands) { this.commands = new HashSet<>(commands); }

            public Builder add(int command) { commands.add(command); return this; }
            public Commands build() { return new Commands(commands); }
        }
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);
    Commands getAvailableCommands();
    boolean isCommandAvailable(int command);
    void prepare();
    void play();
    void pause();
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    boolean isPlaying();
    int getPlaybackState();
    void setRepeatMode(int repeatMode);
    void setVolume(float volume);
    float getVolume();
    void setMediaItem(MediaItem mediaItem);
    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);
    void replaceMediaItem(int index, MediaItem mediaItem);
    int getMediaItemCount();
    MediaItem getCurrentMediaItem();
    int getCurrentMediaItemIndex();
    long getCurrentPosition();
    long getDuration();
    void seekTo(long positionMs);
    boolean hasNextMediaItem();
    boolean hasPreviousMediaItem();
    void seekToNext();
    void seekToPrevious();
    void seekToNextMediaItem();
    void seekToPreviousMediaItem();
    void release();
}

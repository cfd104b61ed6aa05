// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
package androidx.media3.common;

import java.util.List;

/** Forwards each call to the player it wraps. */
public class ForwardingPlayer implements Player {
    private final Player player;

    public ForwardingPlayer(Player player) { this.player = player; }

    /**
     * Hands the listener straight to the wrapped player in this stub, whereas media3's
     * ForwardingPlayer wraps it so that events report the forwarding player rather than the
     * wrapped one.
     */
    @Override public void addListener(Listener listener) { player.addListener(listener); }
    @Override public void removeListener(Listener listener) { player.removeListener(listener); }
    @Override public Commands getAvailableCommands() { return player.getAvailableCommands(); }
    @Override public boolean isCommandAvailable(int command) { return player.isCommandAvailable(command); }
    @Override public void prepare() { player.prepare(); }
    @Override public void play() { player.play(); }
    @Override public void pause() { player.pause(); }
    @Override public void setPlayWhenReady(boolean playWhenReady) { player.setPlayWhenReady(playWhenReady); }
    @Override public boolean getPlayWhenReady() { return player.getPlayWhenReady(); }
    @Override public boolean isPlaying() { return player.isPlaying(); }
    @Override public int getPlaybackState() { return player.getPlaybackState(); }
    @Override public void setRepeatMode(int repeatMode) { player.setRepeatMode(repeatMode); }
    @Override public void setVolume(float volume) { player.setVolume(volume); }
    @Override public float getVolume() { return player.getVolume(); }
    @Override public void setMediaItem(MediaItem mediaItem) { player.setMediaItem(mediaItem); }
    @Override public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        player.setMediaItems(mediaItems, startIndex, startPositionMs);
    }
    @Override public void replaceMediaItem(int index, MediaItem mediaItem) { player.replaceMediaItem(index, mediaItem); }
    @Override public int getMediaItemCount() { return player.getMediaItemCount(); }
    @Override public MediaItem getCurrentMediaItem() { return player.getCurrentMediaItem(); }
    @Override public int getCurrentMediaItemIndex() { return player.getCurrentMediaItemIndex(); }
    @Override public long getCurrentPosition() { return player.getCurrentPosition(); }
    @Override public long getDuration() { return player.getDuration(); }
    @Override public void seekTo(long positionMs) { player.seekTo(positionMs); }
    @Override public boolean hasNextMediaItem() { return player.hasNextMediaItem(); }
    @Override public boolean hasPreviousMediaItem() { return player.hasPreviousMediaItem(); }
    @Override public void seekToNext() { player.seekToNext(); }
    @Override public void seekToPrevious() { player.seekToPrevious(); }
    @Override public void seekToNextMediaItem() { player.seekToNextMediaItem(); }
    @Override public void seekToPreviousMediaItem() { player.seekToPreviousMediaItem(); }
    @Override public void release() { player.release(); }
}

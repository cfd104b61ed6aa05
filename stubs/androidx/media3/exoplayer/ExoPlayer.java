// Stand-in for androidx.media3 (not served by the registries here): only what Pulse Radio uses.
// A plain player with no decoding and no sound: it keeps the queue, the index, repeat mode,
// play-when-ready, volume and state, and a position that moves with SystemClock while it plays.
// A file item is ready when its file holds data; an http(s) item is opened off the main thread and
// is ready once the server answers (asked for ICY metadata, whose first title it reports), retried
// after the load error policy's delay while it does not. Listeners hear it on the main thread.
package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike the library player, no item reaches STATE_ENDED or advances by itself: the position keeps
 * rising for as long as it plays.
 */
public final class ExoPlayer implements Player {
    public static final class Builder {
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context) { mediaSourceFactory = new DefaultMediaSourceFactory(context); }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) { mediaSourceFactory = factory; return this; }
        /**
         * This and the next three setters ignore their arguments, where the library applies audio
         * focus, noisy-output handling, wake locks and buffer settings.
         */
        public Builder setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) { return this; }
        public Builder setHandleAudioBecomingNoisy(boolean handle) { return this; }
        public Builder setWakeMode(int wakeMode) { return this; }
        public Builder setLoadControl(DefaultLoadControl loadControl) { return this; }
        public ExoPlayer build() { return new ExoPlayer(mediaSourceFactory.loadErrorHandlingPolicy); }
    }

    private final DefaultLoadErrorHandlingPolicy retryPolicy;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<MediaItem> items = new ArrayList<>();
    private int index, repeatMode = REPEAT_MODE_OFF, state = STATE_IDLE;
    /** Bumped on every new load, so an older load's answer is dropped. */
    private int load;
    private boolean playWhenReady, playing;
    private long positionMs, positionAt;
    private float volume = 1f;

    private ExoPlayer(DefaultLoadErrorHandlingPolicy retryPolicy) { this.retryPolicy = retryPolicy; }

    @Override public void addListener(Listener listener) { listeners.add(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }
    /**
     * Always empty here, so isCommandAvailable is false for every command; the library reports the
     * commands that the current playlist and state allow.
     */
    @Override public Commands getAvailableCommands() { return Commands.EMPTY; }
    @Override public boolean isCommandAvailable(int command) { return getAvailableCommands().contains(command); }

    @Override public void prepare() { if (state == STATE_IDLE) open(); }
    @Override public void play() { setPlayWhenReady(true); }
    @Override public void pause() { setPlayWhenReady(false); }
    @Override public void setPlayWhenReady(boolean playWhenReady) { this.playWhenReady = playWhenReady; syncPlaying(); }
    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public boolean isPlaying() { return playing; }
    @Override public int getPlaybackState() { return state; }
    @Override public void setRepeatMode(int repeatMode) { this.repeatMode = repeatMode; }
    /**
     * Stored as given, with no clamping; the library limits volume to the range 0 to 1.
     */
    @Override public void setVolume(float volume) { this.volume = volume; }
    @Override public float getVolume() { return volume; }

    @Override public void setMediaItem(MediaItem mediaItem) {
        setMediaItems(Collections.singletonList(mediaItem), 0, 0);
    }

    @Override public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        items.clear();
        items.addAll(mediaItems);
        moveTo(startIndex, startPositionMs == C.TIME_UNSET ? 0 : startPositionMs, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
    }

    @Override public void replaceMediaItem(int index, MediaItem mediaItem) { items.set(index, mediaItem); }
    @Override public int getMediaItemCount() { return items.size(); }
    @Override public MediaItem getCurrentMediaItem() { return items.isEmpty() ? null : items.get(index); }
    @Override public int getCurrentMediaItemIndex() { return index; }

    @Override public long getCurrentPosition() {
        return playing ? positionMs + SystemClock.elapsedRealtime() - positionAt : positionMs;
    }

    /** Nothing is decoded, so no item's duration is known. */
    @Override public long getDuration() { return C.TIME_UNSET; }

    @Override public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        positionAt = SystemClock.elapsedRealtime();
    }

    @Override public boolean hasNextMediaItem() { return step(1) >= 0; }
    @Override public boolean hasPreviousMediaItem() { return step(-1) >= 0; }
    @Override public void seekToNext() { seekToNextMediaItem(); }
    /**
     * Always moves to the previous item; the library's seekToPrevious first restarts the current
     * item when its position is past the maximum seek-to-previous position.
     */
    @Override public void seekToPrevious() { seekToPreviousMediaItem(); }
    @Override public void seekToNextMediaItem() { seekToStep(1); }
    @Override public void seekToPreviousMediaItem() { seekToStep(-1); }

    @Override public void release() {
        load++;
        listeners.clear();
        items.clear();
        state = STATE_IDLE;
        playing = false;
    }

    /** The index one step away, wrapping under repeat-all; -1 when there is none. */
    private int step(int by) {
        int next = index + by;
        if (items.isEmpty()) return -1;
        if (next >= 0 && next < items.size()) return next;
        return repeatMode == REPEAT_MODE_ALL ? (next + items.size()) % items.size() : -1;
    }

    private void seekToStep(int by) {
        int next = step(by);
        if (next >= 0) moveTo(next, 0, MEDIA_ITEM_TRANSITION_REASON_SEEK);
    }

    private void moveTo(int newIndex, long startMs, int reason) {
        index = items.isEmpty() ? 0 : newIndex;
        seekTo(startMs);
        MediaItem item = getCurrentMediaItem();
        for (Listener l : listeners) l.onMediaItemTransition(item, reason);
        if (state != STATE_IDLE) open();
    }

    private void setState(int newState) {
        if (newState == state) return;
        state = newState;
        for (Listener l : listeners) l.onPlaybackStateChanged(newState);
        syncPlaying();
    }

    private void syncPlaying() {
        boolean now = playWhenReady && state == STATE_READY;
        if (now == playing) return;
        positionMs = getCurrentPosition();
        positionAt = SystemClock.elapsedRealtime();
        playing = now;
        for (Listener l : listeners) l.onIsPlayingChanged(now);
    }

    private void open() {
        MediaItem item = getCurrentMediaItem();
        if (item == null) return;
        int thisLoad = ++load;
        setState(STATE_BUFFERING);
        Uri uri = item.localConfiguration.uri;
        new Thread(() -> open(thisLoad, uri, 0), "player-load").start();
    }

    /** Runs off the main thread: opens the item and reports the outcome on the main thread. */
    private void open(int thisLoad, Uri uri, int errors) {
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            boolean exists = file.exists(), empty = file.length() == 0;
            main.post(() -> {
                if (thisLoad != load) return;
                if (!empty) { setState(STATE_READY); return; }
                setState(STATE_IDLE);
                PlaybackException e = new PlaybackException((exists ? "empty file " : "no file ") + uri.getPath(), null,
                        exists ? PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED : PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
                for (Listener l : listeners) l.onPlayerError(e);
            });
            return;
        }
        try {
            IcyInfo icy = readIcy(uri.toString());
            main.post(() -> {
                if (thisLoad != load) return;
                setState(STATE_READY);
                // Only the first ICY block is read, once per load; the library reports each
                // metadata change as the stream plays.
                if (icy != null) for (Listener l : listeners) l.onMetadata(new Metadata(icy));
            });
        } catch (IOException e) {
            // Retries here never stop and never reach onPlayerError; the library's policy gives up
            // after its retry count and reports the error.
            long delay = retryPolicy.getRetryDelayMsFor(new DefaultLoadErrorHandlingPolicy.LoadErrorInfo(errors + 1));
            main.postDelayed(() -> {
                if (thisLoad == load) new Thread(() -> open(thisLoad, uri, errors + 1), "player-load").start();
            }, delay);
        }
    }

    private static final Pattern ICY_FIELD = Pattern.compile("(StreamTitle|StreamUrl)='(.*?)';");

    /** Connects, and reads the first ICY metadata block when the server sends one. */
    private static IcyInfo readIcy(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setRequestProperty("Icy-MetaData", "1");
        try {
            int code = c.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code);
            int metaInt = c.getHeaderFieldInt("icy-metaint", 0);
            if (metaInt <= 0) return null;
            DataInputStream in = new DataInputStream(c.getInputStream());
            in.readFully(new byte[metaInt]);
            byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);
            String title = null, link = null;
            Matcher m = ICY_FIELD.matcher(new String(block, StandardCharsets.UTF_8));
            while (m.find()) {
                if (m.group(1).equals("StreamTitle")) title = m.group(2); else link = m.group(2);
            }
            return title == null && link == null ? null : new IcyInfo(title, link);
        } finally {
            c.disconnect();
        }
    }
}

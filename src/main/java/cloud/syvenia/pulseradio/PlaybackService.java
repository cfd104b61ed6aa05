/*
 * Runs a media session service that keeps one ExoPlayer following a server-side room position. It
 * chooses among a live MP3 stream, the saved file of the room's current song, a predicted run of
 * saved songs when the network or server is out, and a user-picked offline playlist. A main-thread
 * loop calls conduct() every 1.5 s, and player, network and session callbacks also call it or
 * reconnect. Each path that loads media sets the shared mode field first, so later ticks and
 * callbacks know which source is playing. Next and previous buttons go through a ForwardingPlayer
 * that steps the local queue when playing locally and otherwise posts skip or previous to the
 * server, then forces a fresh rejoin.
 */
package cloud.syvenia.pulseradio;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.metadata.icy.IcyInfo;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The engine. All playback decisions come from one loop (conduct()) that reads
 * the server's room position and decides: join the live stream, play the saved
 * copy of the same song at the same position, or play saved songs predicted
 * from the room when there is no usable connection.
 */
public class PlaybackService extends MediaSessionService {
    private static final String TAG = "PulsePlayback";

    /**
     * Action strings that onCustomCommand matches. PLAY_STREAM reads the "url" key, PLAY_OFFLINE
     * reads a JSON array string under "ids" plus "index", and SET_META reads "title", "artist" and
     * "art".
     */
    static final String CMD_PLAY_STREAM = "pulse.PLAY_STREAM";
    static final String CMD_SET_META = "pulse.SET_META";
    static final String CMD_PLAY_OFFLINE = "pulse.PLAY_OFFLINE";
    static final SessionCommand PLAY_STREAM = new SessionCommand(CMD_PLAY_STREAM, Bundle.EMPTY);
    static final SessionCommand SET_META = new SessionCommand(CMD_SET_META, Bundle.EMPTY);
    static final SessionCommand PLAY_OFFLINE = new SessionCommand(CMD_PLAY_OFFLINE, Bundle.EMPTY);

    /**
     * Period of the conductor loop, and also its first delay after onCreate.
     */
    private static final long CONDUCT_MS = 1500;
    /**
     * Compared with the absolute gap between player position and room offset: player at 61000 ms
     * and room at 64000 ms gives 3000, which is over 2500, so the player seeks.
     */
    private static final long DRIFT_SEEK_MS = 2500;      // local drift this big → seek to the room's position
    private static final long STALL_MS = 15000;          // stream frozen this long with net up → reconnect
    /**
     * reconnect() ignores calls within this many ms of the previous one. Callers that must
     * reconnect at once set lastReconnectAt to 0 first.
     */
    private static final long RECONNECT_MIN_MS = 3000;

    /**
     * NONE means no source is chosen, so conduct() picks one. LOCAL is the saved copy of the
     * room's song plus its successor, DEADZONE is a looping prediction of saved songs, and OFFLINE
     * is the user's playlist, which conduct() leaves alone.
     */
    private enum Mode { NONE, STREAM, LOCAL, DEADZONE, OFFLINE }

    private ExoPlayer player;
    private MediaSession session;
    private OfflineStore store;
    private Room room;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Mode mode = Mode.NONE;
    private boolean liveIntent;                   // user wants the live radio (goLive sets it)
    private String baseStreamUrl;
    /**
     * elapsedRealtime of the last observed stream progress; the watchdog measures stalls from it.
     */
    private long lastProgressAt;
    /**
     * -1 means no position has been sampled since the last reconnect, so the first READY sample
     * always counts as progress.
     */
    private long lastPositionMs = -1;
    private long lastReconnectAt;
    /**
     * Last metadata built by applyStreamMeta; reconnect() attaches it to the new stream item so
     * the shown title survives a reconnect.
     */
    private MediaMetadata pendingMeta;
    private boolean streamTitles;                 // stream sends its own ICY titles: ignore SET_META then

    // last room position seen, to detect track rollovers
    private Room.Position lastRoom;
    // saved copy that failed to play: conduct() streams that song instead
    private String brokenId;

    /**
     * Kept so onDestroy can unregister the same callback instance.
     */
    private ConnectivityManager.NetworkCallback netCallback;

    /**
     * Reschedules itself even when conduct() throws, so one failure does not end the loop. Only
     * removeCallbacksAndMessages in onDestroy stops it.
     */
    private final Runnable conductor = new Runnable() {
        @Override public void run() {
            try { conduct(); } catch (Exception e) { Diag.log(TAG, "WARN conduct: " + e); }
            main.postDelayed(this, CONDUCT_MS);
        }
    };

    /**
     * Order matters: store and room exist before the player, the listener and transport wrap the
     * player, the session is built on the transport so controllers go through its overrides, and
     * the loop and network callback start last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Diag.start();
        store = new OfflineStore(this);
        room = Room.get(this);
        room.start();

        // keep retrying load errors, with a backoff capped at 5s
        DefaultLoadErrorHandlingPolicy retry = new DefaultLoadErrorHandlingPolicy(Integer.MAX_VALUE) {
            // Delay grows by 1 s per failed attempt and caps at 5 s: the 1st error waits 1000 ms,
            // the 3rd 3000 ms, and the 6th and later 5000 ms. The Integer.MAX_VALUE retry count
            // keeps load errors from surfacing early.
            @Override public long getRetryDelayMsFor(LoadErrorInfo info) {
                return Math.min(1000L * info.errorCount, 5000L);
            }
        };
        // The true flag hands audio focus to the player. Becoming noisy pauses it, and
        // WAKE_MODE_NETWORK holds wake and Wi-Fi locks. Buffering needs 15 s minimum, 30 s
        // maximum, 1 s to start, and 2 s after a rebuffer.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setLoadErrorHandlingPolicy(retry))
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(15000, 30000, 1000, 2000).build())
                .build();

        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // A live stream that ends is reconnected, and a LOCAL item that ends lets
                // conduct() choose the next source. DEADZONE and OFFLINE use REPEAT_MODE_ALL, so
                // their queues wrap instead of ending.
                if (state == Player.STATE_ENDED) {
                    if (mode == Mode.STREAM && liveIntent) reconnect("ended");
                    else if (mode == Mode.LOCAL) main.post(() -> conduct());   // next local item
                }
            }
            @Override public void onPlayerError(PlaybackException e) {
                Diag.log(TAG, "WARN player error (" + mode + "): " + e.getErrorCodeName());
                // In the rotation modes a failing file is skipped and playback goes on with the
                // next item.
                if (mode == Mode.OFFLINE || mode == Mode.DEADZONE) {
                    player.seekToNextMediaItem(); player.prepare(); player.play();
                } else if (mode == Mode.LOCAL) {
                    // Clearing LOCAL makes conduct() choose again. The saved copy that failed is
                    // passed over from now on, so the room's song comes from the stream.
                    brokenId = currentId();
                    mode = Mode.NONE;
                    main.post(() -> conduct());
                } else if (baseStreamUrl != null) {
                    // Stream errors retry after 2 s; the reconnect rate limit still applies.
                    main.postDelayed(() -> reconnect("error"), 2000);
                }
            }
            @Override public void onMetadata(Metadata md) {
                // ICY titles are used only while streaming. Once any non-empty title arrives,
                // streamTitles stays true, since nothing here clears it.
                if (mode != Mode.STREAM) return;
                for (int i = 0; i < md.length(); i++) {
                    if (md.get(i) instanceof IcyInfo) {
                        IcyInfo icy = (IcyInfo) md.get(i);
                        if (icy.title != null && !icy.title.isEmpty()) {
                            streamTitles = true;      // stream carries its own track meta
                            // The ICY url field is passed in as the artwork URI.
                            applyStreamMeta(icy.title, "Pulse Radio", icy.url);
                        }
                    }
                }
            }
            @Override public void onIsPlayingChanged(boolean playing) {
                // Starting playback counts as progress, so the watchdog's 15 s stall window starts
                // from here.
                if (playing) lastProgressAt = SystemClock.elapsedRealtime();
            }
        });

        // transport commands: local queue when playing saved songs, otherwise the server
        ForwardingPlayer transport = new ForwardingPlayer(player) {
            @Override public Player.Commands getAvailableCommands() {
                // Next and previous are always advertised, even for a single stream item, so
                // controllers show the buttons.
                return super.getAvailableCommands().buildUpon()
                        .add(COMMAND_SEEK_TO_NEXT).add(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                        .add(COMMAND_SEEK_TO_PREVIOUS).add(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                        .build();
            }
            @Override public boolean isCommandAvailable(int command) {
                if (command == COMMAND_SEEK_TO_NEXT || command == COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
                        || command == COMMAND_SEEK_TO_PREVIOUS || command == COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    return true;
                return super.isCommandAvailable(command);
            }
            @Override public boolean hasNextMediaItem() { return true; }
            @Override public boolean hasPreviousMediaItem() { return true; }
            @Override public void seekToNextMediaItem() { seekToNext(); }
            @Override public void seekToNext() {
                // playingLocally() is also true whenever the network or server is down, so buttons
                // step saved songs then instead of calling the server.
                if (playingLocally()) localStep(true); else serverCommand("/api/skip");
            }
            @Override public void seekToPrevious() {
                if (playingLocally()) localStep(false); else serverCommand("/api/previous");
            }
            @Override public void seekToPreviousMediaItem() { seekToPrevious(); }
            @Override public void pause() {
                // Clearing liveIntent makes conduct() return early and slows room polling. In
                // OFFLINE, liveIntent is already false.
                if (mode != Mode.OFFLINE) { liveIntent = false; room.setFast(false); }
                super.pause();
            }
            @Override public void play() {
                // Resumes the offline playlist, or plays directly when no stream URL is known.
                // Otherwise conduct() picks the source without forcing a new connection.
                if (mode == Mode.OFFLINE || baseStreamUrl == null) super.play();
                else goLive(false);
            }
        };

        session = new MediaSession.Builder(this, transport)
                .setCallback(new MediaSession.Callback() {
                    @Override
                    public MediaSession.ConnectionResult onConnect(MediaSession s, MediaSession.ControllerInfo c) {
                        // Other packages get the default command set only.
                        MediaSession.ConnectionResult r = MediaSession.Callback.super.onConnect(s, c);
                        // custom commands are only offered to the app itself
                        if (!c.getPackageName().equals(getPackageName())) return r;
                        SessionCommands cmds = r.availableSessionCommands.buildUpon()
                                .add(PLAY_STREAM).add(SET_META).add(PLAY_OFFLINE).build();
                        return new MediaSession.ConnectionResult.AcceptedResultBuilder(s)
                                .setAvailableSessionCommands(cmds).build();
                    }

                    /** Media-button play after the process died: resume the last saved stream URL. */
                    @Override
                    public ListenableFuture<MediaSession.MediaItemsWithStartPosition>
                    onPlaybackResumption(MediaSession s, MediaSession.ControllerInfo c) {
                        if (baseStreamUrl == null) {
                            // Falls back to the URL that PLAY_STREAM saved in the "pulse"
                            // preferences under "streamUrl".
                            baseStreamUrl = getSharedPreferences("pulse", MODE_PRIVATE).getString("streamUrl", null);
                        }
                        Diag.log(TAG, "resume from media button (" + c.getPackageName() + ")");
                        if (baseStreamUrl == null) {
                            return Futures.immediateFailedFuture(new IllegalStateException("never played"));
                        }
                        MediaItem item = new MediaItem.Builder()
                                .setUri(android.net.Uri.parse(baseStreamUrl))
                                .setMimeType(MimeTypes.AUDIO_MPEG)
                                .setMediaMetadata(new MediaMetadata.Builder()
                                        .setTitle("Pulse Radio").setArtist("Live").build())
                                .build();
                        // Index 0 with C.TIME_UNSET starts the stream item at its default
                        // position.
                        return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(
                                java.util.Collections.singletonList(item), 0, C.TIME_UNSET));
                    }

                    @Override
                    public ListenableFuture<SessionResult> onCustomCommand(MediaSession s,
                            MediaSession.ControllerInfo c, SessionCommand cmd, Bundle a) {
                        // Always answers success, even when the command is ignored, such as a null
                        // url or a SET_META outside STREAM or after ICY titles began.
                        if (CMD_PLAY_STREAM.equals(cmd.customAction)) {
                            String url = a.getString("url");
                            if (url != null) {
                                // The URL is stored before goLive so media-button resumption can
                                // use it after the process dies.
                                baseStreamUrl = url;
                                getSharedPreferences("pulse", MODE_PRIVATE).edit().putString("streamUrl", url).apply();
                                goLive(true);
                            }
                        } else if (CMD_PLAY_OFFLINE.equals(cmd.customAction)) {
                            playOfflinePlaylist(a.getString("ids"), a.getInt("index", 0));
                        } else if (CMD_SET_META.equals(cmd.customAction) && mode == Mode.STREAM && !streamTitles) {
                            applyStreamMeta(a.getString("title"), a.getString("artist"), a.getString("art"));
                        }
                        return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                    }
                })
                .build();

        // The first tick runs after one period, once the player and session exist.
        main.postDelayed(conductor, CONDUCT_MS);
        registerNetworkCallback();
    }

    /** User wants the live radio: rejoin now (fresh forces a new stream connection). */
    private void goLive(boolean fresh) {
        // Sets the intent before conduct() runs, because conduct() returns early without it.
        liveIntent = true;
        room.setFast(true);
        room.poke();
        // A fresh request while streaming resets the rate limit and reconnects. While LOCAL, it
        // drops to NONE so conduct() re-evaluates.
        if (fresh && mode == Mode.STREAM) { lastReconnectAt = 0; reconnect("fresh"); }
        else if (fresh && mode == Mode.LOCAL) mode = Mode.NONE;   // conduct() picks the source again
        if (mode == Mode.OFFLINE) mode = Mode.NONE;               // leave offline mode
        // Runs conduct() now rather than waiting up to 1.5 s for the next tick.
        conduct();
    }

    // ─── state trace ─────────────────────────────────────────────────────────

    // logged only when the mode or connectivity changes
    private Mode tracedMode;
    /**
     * null until the first trace, so the first call always logs.
     */
    private Boolean tracedNet;

    private void trace() {
        boolean net = hasInternet() && !room.serverDown();
        // Skips logging unless the mode or the computed connectivity differs from the last logged
        // pair.
        if (mode == tracedMode && tracedNet != null && net == tracedNet) return;
        Diag.log(TAG, "state mode=" + mode + " internet=" + net + " live=" + liveIntent
                + " playing=" + (player != null && player.isPlaying())
                + " saved=" + store.tracks().size());
        tracedMode = mode; tracedNet = net;
    }

    // ─── the conductor ──────────────────────────────────────────────────────────────────────

    private void conduct() {
        // Tracing runs before the liveIntent check, so changes are logged even while idle or
        // offline.
        if (player != null) trace();
        if (!liveIntent || mode == Mode.OFFLINE) return;
        if (player == null) return;

        // Usable means a validated network and a server that the room does not report as down.
        boolean net = hasInternet() && !room.serverDown();
        if (!net) {
            // a playing stream stays on as long as the prediction still joins the current song
            if (mode == Mode.STREAM && player.isPlaying()) {
                // When the plan is missing or does not join the current song, a playing stream is
                // kept. The watchdog then moves to saved songs after 5 s without progress.
                Room.Plan plan = room.predict();
                if (plan == null || !plan.joinsCurrent) {
                    streamWatchdog();
                    return;
                }
            }
            // Reached when not streaming, when the stream is not playing, or when the plan joins
            // the current song. enterDeadZone returns at once in DEADZONE, and the watchdog only
            // acts in STREAM.
            enterDeadZone();
            streamWatchdog();
            return;
        }

        Room.Position pos = room.where();
        if (pos == null) {
            // no room info yet: keep whatever is playing, otherwise keep the stream feed alive
            if (mode != Mode.LOCAL || !player.isPlaying()) {
                // Without room info, a stopped or non-local player falls back to the stream, and
                // the rate limit still applies.
                if (mode != Mode.STREAM && baseStreamUrl != null) reconnect("no-room-info");
                streamWatchdog();
            }
            return;
        }
        if (pos.paused) {
            // Room paused stops output but keeps liveIntent. lastRoom is recorded so resuming on
            // the same song is not read as a skip.
            if (player.getPlayWhenReady()) player.setPlayWhenReady(false);
            lastRoom = pos;
            return;
        }
        // the room moved to another song before the previous one had played out
        boolean skipped = lastRoom != null && !pos.videoId.equals(lastRoom.videoId)
                && pos.startedAtServer < lastRoom.startedAtServer + lastRoom.durationMs - 5000;
        // The skip test above must read the old position before this overwrite. Example: the old
        // song started at 100000 and lasts 200000, so the threshold is 295000. A new start at
        // 250000 is a skip; one at 299000 is a natural rollover.
        lastRoom = pos;

        // brokenId excludes only the latest failed copy; an earlier failed id becomes eligible
        // again.
        if (!store.has(pos.videoId) || pos.videoId.equals(brokenId)) {
            // A reconnect is forced when not yet streaming, when the room skipped, or when the
            // stream is not set to play. Each case resets the rate limit first.
            if (mode != Mode.STREAM) {
                // room moved to a song we have no playable local copy of: rejoin the live stream
                lastReconnectAt = 0; reconnect("not-saved");
            } else if (skipped) {
                lastReconnectAt = 0; reconnect("skip");
            } else if (!player.getPlayWhenReady()) {
                lastReconnectAt = 0; reconnect("resume");
            }
            streamWatchdog();
            return;
        }

        // we HAVE the current track saved. Hop to it, unless the local player is
        // already rolling over into it at a song boundary.
        if (mode != Mode.LOCAL
                || pos.videoId.equals(currentId())
                || !atSameBoundary(pos)) {
            // The outer test skips this only when LOCAL is still on the previous song and
            // atSameBoundary says both are near the same change, so the queued next item takes
            // over. A different song or another mode reloads; the same song just resumes and
            // corrects drift.
            if (mode != Mode.LOCAL || !pos.videoId.equals(currentId())) {
                playLocal(pos);
            } else {
                if (!player.getPlayWhenReady()) player.setPlayWhenReady(true);
                // Corrects only large drift, so small timing jitter never causes repeated seeks.
                if (Math.abs(player.getCurrentPosition() - pos.offsetMs) > DRIFT_SEEK_MS)
                    player.seekTo(pos.offsetMs);
            }
        }
    }

    /** True when the local player and the room are within 8s of the same song change. */
    private boolean atSameBoundary(Room.Position pos) {
        // First case: the player is already on the room's next saved song while the room has under
        // 8 s left. Example: duration 200000 and offset 194000 leave 6000.
        JSONObject next = room.nextSavedAfter(pos.index);
        if (next != null && next.optString("videoId").equals(currentId())
                && pos.durationMs > 0 && pos.durationMs - pos.offsetMs < 8000) {
            return true;
        }
        // Second case: the player has under 8 s left and the room is under 8 s into its new song.
        // dur > 0 excludes C.TIME_UNSET while the duration is unknown.
        long dur = player.getDuration();
        long left = dur - player.getCurrentPosition();
        return dur > 0 && left >= 0 && left < 8000 && pos.offsetMs < 8000;
    }

    private void playLocal(Room.Position pos) {
        // Without a stored row it returns and leaves mode and playback unchanged.
        JSONObject song = store.row(pos.videoId);
        if (song == null) return;
        List<MediaItem> items = new ArrayList<>();
        items.add(savedItem(song, "Pulse Radio"));
        JSONObject next = room.nextSavedAfter(pos.index);
        // Queuing the room's next saved song lets playback roll over without waiting for a tick.
        // Repeat off makes the end of the queue reach STATE_ENDED, which calls conduct().
        if (next != null) items.add(savedItem(next, "Pulse Radio"));
        Diag.log(TAG, "local: " + song.optString("title") + " @" + (pos.offsetMs / 1000) + "s");
        mode = Mode.LOCAL;
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        // Negative offsets are clamped to 0.
        player.setMediaItems(items, 0, Math.max(0, pos.offsetMs));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private boolean playingLocally() {
        // Depends on live connectivity as well as mode, so it can be true while mode is STREAM.
        return mode == Mode.OFFLINE || mode == Mode.DEADZONE || !hasInternet() || room.serverDown();
    }

    private void localStep(boolean forward) {
        // enter offline rotation if we weren't already playing saved songs
        if (mode != Mode.OFFLINE && mode != Mode.DEADZONE) enterDeadZone();
        // enterDeadZone leaves the mode unchanged when it has no plan, so the step is dropped.
        if (mode != Mode.OFFLINE && mode != Mode.DEADZONE) return;   // nothing saved to play
        if (forward) player.seekToNextMediaItem(); else player.seekToPreviousMediaItem();
        player.setPlayWhenReady(true);
    }

    /** Predict the room from saved data and play from where it would be. */
    private void enterDeadZone() {
        // Repeated calls keep the current rotation rather than rebuilding it.
        if (mode == Mode.DEADZONE) return;
        // Captures the current local song and position before the items are replaced.
        String currentId = mode == Mode.LOCAL ? currentId() : null;
        long pos = mode == Mode.LOCAL ? player.getCurrentPosition() : 0;
        Room.Plan plan = room.predict();
        // Without a plan the current source and mode stay as they are.
        if (plan == null) { streamWatchdog(); return; }
        List<MediaItem> items = new ArrayList<>();
        for (JSONObject t : plan.tracks) items.add(savedItem(t, "Pulse Radio"));
        Diag.log(TAG, "dead zone -> " + items.size() + " saved songs from the room's position");
        // keep the current song playing at its position when it's still in the prediction
        int startIndex = 0; long startPos = plan.startOffsetMs;
        if (currentId != null) {
            for (int i = 0; i < items.size(); i++) {
                // Matches on mediaId, which savedItem sets to the song's videoId, so the song
                // continues from where LOCAL had it.
                if (currentId.equals(items.get(i).mediaId)) { startIndex = i; startPos = pos; break; }
            }
        }
        mode = Mode.DEADZONE;
        // Looping keeps the prediction playing without STATE_ENDED.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.setMediaItems(items, startIndex, startPos);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    // ─── live feed ───────────────────────────────────────────────────────────

    private void reconnect(String reason) {
        // No URL or no live intent means no connection, whatever the reason.
        if (baseStreamUrl == null || !liveIntent) return;
        long now = SystemClock.elapsedRealtime();
        if (now - lastReconnectAt < RECONNECT_MIN_MS) return;
        lastReconnectAt = now;
        Diag.log(TAG, "stream connect: " + reason);
        // A t query of the current wall time makes each connection a distinct URL. A URL without a
        // query gets "?t=…", and one with a query gets "&t=…".
        String sep = baseStreamUrl.contains("?") ? "&" : "?";
        MediaItem.Builder b = new MediaItem.Builder()
                .setUri(android.net.Uri.parse(baseStreamUrl + sep + "t=" + System.currentTimeMillis()))
                .setMimeType(MimeTypes.AUDIO_MPEG);
        if (pendingMeta != null) b.setMediaMetadata(pendingMeta);
        mode = Mode.STREAM;
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        player.setMediaItem(b.build());
        player.prepare();
        player.setPlayWhenReady(true);
        // Resets progress tracking so the new connection gets a full stall window.
        lastProgressAt = now; lastPositionMs = -1;
    }

    /** A live stream should always be progressing; frozen + net up = reconnect. */
    private void streamWatchdog() {
        if (mode != Mode.STREAM || !player.getPlayWhenReady()) return;
        long now = SystemClock.elapsedRealtime();
        long pos = player.getCurrentPosition();
        // Progress counts only when the position moved while READY; buffering with a frozen
        // position does not count.
        if (pos != lastPositionMs && player.getPlaybackState() == Player.STATE_READY) {
            lastPositionMs = pos; lastProgressAt = now; return;
        }
        // Example: last progress at 100000. With the net up it reconnects once now passes 115000;
        // with it down it switches to saved songs after 105000.
        if (hasInternet() && !room.serverDown() && now - lastProgressAt > STALL_MS) {
            reconnect("stalled");
        } else if (!hasInternet() || room.serverDown()) {
            // no network or server down and no progress for 5s: switch to saved songs
            if (now - lastProgressAt > 5000) enterDeadZone();
        }
    }

    private void applyStreamMeta(String title, String artist, String art) {
        MediaMetadata.Builder b = new MediaMetadata.Builder()
                .setTitle(title).setArtist(artist).setStation("Pulse Radio");
        if (art != null && !art.isEmpty()) b.setArtworkUri(android.net.Uri.parse(art));
        // Stored even outside STREAM, so the next reconnect shows it.
        pendingMeta = b.build();
        MediaItem cur = player.getCurrentMediaItem();
        if (cur != null && mode == Mode.STREAM) {
            // Swaps metadata on the current item in place without rebuffering the stream.
            player.replaceMediaItem(player.getCurrentMediaItemIndex(), cur.buildUpon().setMediaMetadata(pendingMeta).build());
        }
    }

    private void playOfflinePlaylist(String idsJson, int startIndex) {
        // With nothing saved, the call does nothing and keeps the current mode.
        List<JSONObject> tracks = store.tracks();
        if (tracks.isEmpty()) return;
        List<JSONObject> chosen = new ArrayList<>();
        try {
            org.json.JSONArray ids = new org.json.JSONArray(idsJson);
            for (int i = 0; i < ids.length(); i++) {
                JSONObject t = store.row(ids.getString(i));
                if (t != null) chosen.add(t);
            }
        } catch (Exception ignored) {}
        // If no id matched, every saved track is shuffled and play starts at 0.
        if (chosen.isEmpty()) { chosen.addAll(tracks); java.util.Collections.shuffle(chosen); startIndex = 0; }
        List<MediaItem> items = new ArrayList<>();
        for (JSONObject t : chosen) items.add(savedItem(t, "Pulse Radio · offline"));
        // Leaving live intent stops conduct() from overriding the playlist.
        liveIntent = false; room.setFast(false);
        mode = Mode.OFFLINE;
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        // Clamps the index into range: 7 with 5 items becomes 4, and -2 becomes 0.
        player.setMediaItems(items, Math.max(0, Math.min(startIndex, items.size() - 1)), 0);
        player.prepare(); player.play();
    }

    private MediaItem savedItem(JSONObject song, String station) {
        // The videoId becomes the mediaId that currentId() and enterDeadZone compare against.
        String id = song.optString("videoId");
        MediaMetadata.Builder mb = new MediaMetadata.Builder()
                .setTitle(song.optString("title")).setArtist(station);
        String thumb = song.optString("thumb");
        if (!thumb.isEmpty()) mb.setArtworkUri(android.net.Uri.parse(thumb));
        return new MediaItem.Builder()
                .setMediaId(id)
                .setUri(android.net.Uri.fromFile(store.fileFor(id)))
                .setMediaMetadata(mb.build())
                .build();
    }

    private String currentId() {
        MediaItem m = player.getCurrentMediaItem();
        // Returns "" when nothing is loaded, so equals checks are false instead of throwing.
        return m != null ? m.mediaId : "";
    }

    private boolean hasInternet() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        android.net.Network n = cm != null ? cm.getActiveNetwork() : null;
        NetworkCapabilities caps = n != null ? cm.getNetworkCapabilities(n) : null;
        // Requires a validated network, not just a connected one.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    // ─── server glue ───────────────────────────────────────────────────────

    private static final String BASE = System.getProperty("pulse.radioUrl", "https://radio-service.example");

    private void serverCommand(String endpoint) {
        // Network calls run off the main thread. Results return through main.post so goLive
        // touches the player on the main thread.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(BASE + endpoint).openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                // Sends the WebView's cookies for the base URL with the request.
                String cookie = android.webkit.CookieManager.getInstance().getCookie(BASE);
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                // Opening and closing the output stream sends an empty POST body.
                c.setDoOutput(true); c.getOutputStream().close();
                int code = c.getResponseCode();
                Diag.log(TAG, endpoint + " -> " + code);
                c.disconnect();
                // A 2xx reply forces a fresh rejoin so the stream picks up the server's new song.
                // Failures are only logged.
                if (code >= 200 && code < 300) main.post(() -> goLive(true));
            } catch (Exception e) { Diag.log(TAG, "WARN " + endpoint + " failed: " + e); }
        }).start();
    }

    private void registerNetworkCallback() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm == null) return;
        // Callbacks arrive off the main thread, so each one posts its work to main.
        netCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(android.net.Network network) {
                main.post(() -> {
                    if (!liveIntent) return;
                    room.poke();
                    // network just came back: rejoin the live stream right away
                    if (mode == Mode.STREAM && player.getPlaybackState() != Player.STATE_READY) {
                        lastReconnectAt = 0; reconnect("network");
                    }
                });
            }
            @Override public void onCapabilitiesChanged(android.net.Network network, NetworkCapabilities caps) {
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    main.post(() -> { if (liveIntent) room.poke(); });
                }
            }
        };
        // If registration fails, the loop's polling still notices network changes.
        try { cm.registerDefaultNetworkCallback(netCallback); } catch (Exception ignored) {}
    }

    @Override public MediaSession onGetSession(MediaSession.ControllerInfo info) { return session; }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Stays alive after the task is swiped while playback is wanted; otherwise the service
        // stops.
        if (player != null && player.getPlayWhenReady()) return;   // keep playing after swipe
        stopSelf();
    }

    @Override public void onDestroy() {
        // Removing queued callbacks first keeps the loop and posted lambdas from touching the
        // released player.
        main.removeCallbacksAndMessages(null);
        room.setFast(false);
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null && netCallback != null) { try { cm.unregisterNetworkCallback(netCallback); } catch (Exception ignored) {} }
        // The session is released before the player it wraps.
        if (session != null) { session.release(); session = null; }
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }
}

/*
 * Drives PlaybackService through the activity's page calls and the scripted server's room and
 * stream, then checks the player the service exposes. The cases cover the live stream (pause,
 * rejoin, volume clamping) and following the room on a saved copy or falling back to the stream.
 * They also cover dead-zone queueing of predicted saved songs, skip and previous online and
 * offline, offline playlists, now-playing titles, media-button resume, and the session's
 * permission and lifecycle rules.
 */
package cloud.syvenia.pulseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.os.Bundle;

import androidx.media3.session.MediaController;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.FileOutputStream;

import org.junit.Test;

/** Jobs 7 to 10, 12, 14, 17 and 18: PlaybackService reached through the activity's controller. */
public class PlaybackTest extends AppTest {
    @Test
    public void liveRadioPlaysPausesRejoinsAndClampsVolume() throws Exception {
        MainActivity a = launch();
        Host.call(a, "play", STREAM);
        assertTrue(until(() -> heard("__pulseNativeState(true)"), 5));
        assertTrue(playingStream());
        assertEquals(true, Host.call(a, "isPlaying"));

        Host.call(a, "pause");
        assertTrue(heard("__pulseNativeState(false)"));
        assertEquals(false, Host.call(a, "isPlaying"));
        // The item playing while paused is kept, so the resume check requires a different item, a
        // new connection rather than the old one unpaused.
        String paused = playing();
        Host.call(a, "resume");
        assertTrue(until(() -> player().isPlaying() && !playing().equals(paused), 5));

        // 1.5 must clamp to 1 and -0.2 to 0.
        Host.call(a, "setVolume", 1.5);
        assertEquals(1f, player().getVolume(), 0f);
        Host.call(a, "setVolume", -0.2);
        assertEquals(0f, player().getVolume(), 0f);
    }

    @Test
    public void followsTheRoomOnItsSavedCopyAtItsPositionAndPausesWithIt() throws Exception {
        saved("s2");
        // The room is at index 1 (s2), 20 s into a 60 s song and playing, so the saved s2 should
        // start about 20 s in.
        server.room(1, 20000, false);
        MainActivity a = launch();
        Host.call(a, "play", STREAM);
        assertTrue(until(() -> playing().equals("s2") && player().isPlaying(), 5));
        assertEquals(20000, player().getCurrentPosition(), 2000);

        // After a seek away to 50 s, the player must come back near the room's position, about 22
        // s once a couple of seconds have passed.
        player().seekTo(50000);
        assertTrue(until(() -> Math.abs(player().getCurrentPosition() - 22000) < 3000, 3));

        // Pausing the room at 25 s must clear play-when-ready, and moving it to index 2 (s3, not
        // saved) must return playback to the stream.
        server.room(1, 25000, true);
        assertTrue(until(() -> !player().getPlayWhenReady(), 4));
        server.room(2, 0, false);
        assertTrue(until(() -> playingStream() && player().isPlaying(), 5));
    }

    @Test
    public void aBrokenSavedCopyOfTheRoomsSongFallsBackToTheStream() throws Exception {
        saved("s2");
        // Truncates the saved s2 to an empty file.
        new FileOutputStream(new OfflineStore(app).fileFor("s2")).close();
        server.room(1, 20000, false);
        MainActivity a = launch();
        Host.call(a, "play", STREAM);
        assertTrue(until(() -> playingStream() && player().isPlaying(), 5));
        // After another 3 s the player is still on the stream.
        Host.pass(3000);
        assertTrue(playingStream());
    }

    @Test
    public void aSkippedRoomSongReconnectsTheStream() throws Exception {
        MainActivity a = launch();
        Host.call(a, "play", STREAM);
        assertTrue(until(() -> playingStream() && player().isPlaying(), 5));
        String before = playing();
        Host.pass(3100);
        // The room jumps to index 2 while the stream plays, and the current item must change while
        // staying on the stream.
        server.room(2, 0, false);
        assertTrue(until(() -> !playing().equals(before), 5));
        assertTrue(playingStream());
    }

    @Test
    public void deadZonePlaysPredictedSavedSongsAndRejoinsWithTheNetwork() throws Exception {
        saved("s1", "s2", "s3");
        MainActivity a = launch();
        Host.call(a, "play", STREAM);
        // Online with three songs saved, s1 plays with two items queued.
        assertTrue(until(() -> playing().equals("s1") && player().getMediaItemCount() == 2, 5));
        Host.network(false);
        // Cutting the network grows the queue to three items without restarting s1, whose position
        // stays near 10 s.
        assertTrue(until(() -> player().getMediaItemCount() == 3, 3));
        assertEquals("s1", playing());
        assertEquals(10000, player().getCurrentPosition(), 3000);

        server.room(2, 0, false);
        Host.network(true);
        // Once the network returns with the room at index 2, only s3 remains queued and playing.
        assertTrue(until(() -> playing().equals("s3") && player().getMediaItemCount() == 1, 5));
    }

    @Test
    public void skipAndPreviousGoToTheServerOnlineAndStepSavedSongsOffline() throws Exception {
        saved("s1", "s2");
        MainActivity a = launch();
        Host.call(a, "play", STREAM);
        assertTrue(until(() -> playing().equals("s1"), 5));
        Host.call(a, "offlineNext");
        // Online, next and previous only reach the server; last matches the recorded "METHOD path"
        // prefix of each request.
        assertTrue(until(() -> server.last("POST /api/skip") != null, 3));
        Host.call(a, "offlinePrev");
        assertTrue(until(() -> server.last("POST /api/previous") != null, 3));

        // Offline, next and previous step through the saved s1 and s2 and wrap: next from s1 gives
        // s2, then s1, and previous goes back to s2.
        Host.network(false);
        Host.call(a, "offlineNext");
        assertEquals("s2", playing());
        Host.call(a, "offlineNext");
        assertEquals("s1", playing());
        Host.call(a, "offlinePrev");
        assertEquals("s2", playing());
    }

    @Test
    public void offlinePlaylistRepeatsSavedSongsAndTellsThePage() throws Exception {
        saved("s1", "s2", "s3");
        MainActivity a = launch();
        // Index 1 of ["s2","s3"] starts on s3, the page is told through __pulseNativeOffline, and
        // next wraps to s2.
        Host.call(a, "playOffline", "[\"s2\",\"s3\"]", 1);
        assertEquals("s3", playing());
        assertTrue(until(() -> player().isPlaying(), 3));
        assertTrue(heard("__pulseNativeOffline(\"s3\")"));
        Host.call(a, "offlineNext");
        assertEquals("s2", playing());
        assertTrue(heard("__pulseNativeOffline(\"s2\")"));

        // An unsaved id with an index past the list's end ends with three items and the first one
        // current.
        Host.call(a, "playOffline", "[\"gone\"]", 2);
        assertEquals(3, player().getMediaItemCount());
        assertEquals(0, player().getCurrentMediaItemIndex());
    }

    @Test
    public void nowPlayingTitlesTheStreamUntilItSendsItsOwn() throws Exception {
        MainActivity a = launch();
        Host.call(a, "play", STREAM);
        assertTrue(until(() -> player().isPlaying(), 5));
        // The page's title is shown while the stream sends none of its own.
        Host.call(a, "setNowPlaying", "Page Title", "Page Artist", "https://img.example/a.jpg");
        assertEquals("Page Title", String.valueOf(player().getCurrentMediaItem().mediaMetadata.title));

        // The stream now sends an ICY title, and pause then resume reconnects so it is read; after
        // that the page's title no longer replaces it.
        server.stream("Live Title");
        Host.call(a, "pause");
        Host.call(a, "resume");
        assertTrue(until(() -> "Live Title".equals(String.valueOf(player().getCurrentMediaItem().mediaMetadata.title)), 5));
        Host.call(a, "setNowPlaying", "Page Title", "Page Artist", "");
        assertEquals("Live Title", String.valueOf(player().getCurrentMediaItem().mediaMetadata.title));
    }

    @Test
    public void mediaButtonPlayResumesTheLastStreamOrFailsCleanly() throws Exception {
        MainActivity a = launch();
        // With nothing played before and no stored stream URL, resume leaves the player empty.
        Host.call(a, "resume");
        Host.pass(500);
        assertEquals(0, player().getMediaItemCount());

        // Storing streamUrl in the "pulse" preferences gives resume a stream to start.
        app.getSharedPreferences("pulse", 0).edit().putString("streamUrl", STREAM).commit();
        Host.call(a, "resume");
        assertTrue(until(() -> playingStream() && player().isPlaying(), 5));
    }

    @Test
    public void customCommandsOnlyForTheAppAndSwipeKeepsPlayingOnlyWhileWanted() throws Exception {
        // This context reports another package, and the session must refuse PLAY_STREAM from it
        // with PERMISSION_DENIED and load nothing.
        ContextWrapper other = new ContextWrapper(app) {
            @Override public String getPackageName() { return "com.other.app"; }
        };
        ListenableFuture<MediaController> connecting = new MediaController.Builder(other,
            new SessionToken(other, new ComponentName(app, PlaybackService.class))).buildAsync();
        Host.pass(50);
        MediaController stranger = connecting.get();
        Bundle args = new Bundle();
        args.putString("url", STREAM);
        assertEquals(SessionResult.RESULT_ERROR_PERMISSION_DENIED,
            stranger.sendCustomCommand(PlaybackService.PLAY_STREAM, args).get().resultCode);
        assertEquals(0, player().getMediaItemCount());

        MainActivity a = launch();
        Host.call(a, "play", STREAM);
        assertTrue(until(() -> player().isPlaying(), 5));
        // Removing the task while playing keeps the service running; after a pause, the same call
        // makes it stop itself.
        Host.service.onTaskRemoved(null);
        assertFalse(shadowOf(Host.service).isStoppedBySelf());
        Host.call(a, "pause");
        Host.service.onTaskRemoved(null);
        assertTrue(shadowOf(Host.service).isStoppedBySelf());

        // The player reference is kept from before onDestroy, so the check can see it was emptied;
        // isPlaying then must not report true.
        androidx.media3.common.Player released = player();
        Host.service.onDestroy();
        assertEquals(0, released.getMediaItemCount());
        assertNotEquals(true, Host.call(a, "isPlaying"));
    }
}

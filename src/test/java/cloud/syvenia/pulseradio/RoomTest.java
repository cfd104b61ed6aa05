/*
 * Checks Room's view of the scripted server's room. Trickle mode must save the room's three songs
 * and report them in its status. Room's position must advance on the clock while the server is
 * down, and its plan must walk past song ends and wrap over only the saved songs.
 */
package cloud.syvenia.pulseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

/** Job 13 and the room's rules: where it is now, its prediction across song ends, its wrap. */
public class RoomTest extends AppTest {
    @Test
    public void trickleModeSavesTheRoomsSongsAndSaysSo() throws Exception {
        MainActivity a = launch();
        Host.call(a, "setTrickle", true);
        // Waits up to 10 s for all three room songs to be stored.
        assertTrue(until(() -> new OfflineStore(app).tracks().size() == 3, 10));
        JSONObject status = new JSONObject((String) Host.call(a, "trickleStatus"));
        assertTrue(status.getBoolean("on"));
        assertEquals(3, status.getInt("saved"));
        assertEquals(3, status.getInt("queue"));
        assertFalse(status.has("error"));
    }

    @Test
    public void predictionWalksPastSongEndsAndWrapsOverSavedSongs() throws Exception {
        Room room = Room.get(app);
        assertNull(room.where());
        server.room(1, 50000, false);
        room.start();
        room.poke();
        assertTrue(until(() -> room.where() != null, 5));
        // The room is at s2, 50 s in, with nothing saved, so there is no plan.
        assertNull(room.predict());

        saved("s1", "s3");
        // With s1 and s3 saved, the room route now fails with 500, so Room marks the server down
        // and predicts from the last room it saw.
        server.on("/api/room", 500, "down");
        room.poke();
        assertTrue(until(room::serverDown, 5));
        Room.Plan plan = room.predict();
        // The current s2 is unsaved with 10 s left, so the plan starts at the next saved song, s3,
        // then wraps to s1, without joining and from offset 0.
        assertEquals("s3", plan.tracks.get(0).getString("videoId"));
        assertEquals("s1", plan.tracks.get(1).getString("videoId"));
        assertFalse(plan.joinsCurrent);
        assertEquals(0, plan.startOffsetMs);
        assertEquals("s3", room.nextSavedAfter(1).getString("videoId"));
        // After index 2, the last one, it gives null, while predict above wraps to s1.
        assertNull(room.nextSavedAfter(2));

        // 15 s more puts the room 65 s into a 60 s song, which is 5 s into s3, so the plan now
        // joins s3 at that offset.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        Room.Position pos = room.where();
        assertEquals("s3", pos.videoId);
        assertEquals(5000, pos.offsetMs, 1500);
        plan = room.predict();
        assertTrue(plan.joinsCurrent);
        assertEquals(pos.offsetMs, plan.startOffsetMs, 200);

        // 60 s more is 65 s into s3, which is 5 s into s1 after the wrap, so the plan runs s1 and
        // then s3, skipping the unsaved s2.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        plan = room.predict();
        assertEquals("s1", plan.tracks.get(0).getString("videoId"));
        assertEquals("s3", plan.tracks.get(1).getString("videoId"));
        assertTrue(plan.joinsCurrent);
    }
}

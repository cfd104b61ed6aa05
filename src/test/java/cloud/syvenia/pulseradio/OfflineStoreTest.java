/*
 * Checks the offline store through the page calls of a launched MainActivity and through
 * OfflineStore directly. The page path covers two saves that report progress and then ok, usage
 * totals, removal and clearing, and a quota error once the files folder is registered as nearly
 * full. The direct calls check that two simultaneous saves of one song leave one full-size entry,
 * and that a failed fetch throws and leaves no track and no partial file.
 */
package cloud.syvenia.pulseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

/** Job 11 and the store's rules: downloads, listing, usage, removal, quota and failed fetches. */
public class OfflineStoreTest extends AppTest {
    @Test
    public void offlineSaveReportsProgressThenListsUsesRemovesAndClears() throws Exception {
        MainActivity a = launch();
        Host.call(a, "offlineSave", "c1", song("s1").toString());
        Host.call(a, "offlineSave", "c2", song("s2").toString());
        // Saves finish asynchronously, and each callback is tagged with the id passed as the first
        // argument, so the test waits for both.
        assertTrue(until(() -> heard("\"c1\",{\"ok\":true}") && heard("\"c2\",{\"ok\":true}"), 5));
        // Progress messages carry the full size as total, which is 300 × 1024 = 307200 bytes per
        // song on the scripted server.
        assertTrue(heard("\"c1\",{\"progress\":", "\"total\":" + Server.AUDIO_BYTES));
        JSONObject usage = new JSONObject((String) Host.call(a, "offlineUsage"));
        assertEquals(2, usage.getInt("count"));
        // Two songs of 307200 bytes each give 614400.
        assertEquals(2L * Server.AUDIO_BYTES, usage.getLong("bytes"));

        Host.call(a, "offlineRemove", "s1");
        JSONArray list = new JSONArray((String) Host.call(a, "offlineList"));
        assertEquals(1, list.length());
        assertEquals("s2", list.getJSONObject(0).getString("videoId"));
        // A fresh OfflineStore is used to show that removal deletes the audio file as well as the
        // listing entry.
        assertFalse(new OfflineStore(app).fileFor("s1").exists());
        Host.call(a, "offlineClear");
        assertEquals("[]", Host.call(a, "offlineList"));

        // Registers the files folder as holding only 100 blocks, so the next save is refused with
        // QuotaExceededError rather than an ok.
        ShadowStatFs.registerStats(app.getFilesDir(), 100, 100, 100);
        Host.call(a, "offlineSave", "c3", song("s3").toString());
        assertTrue(until(() -> heard("\"c3\",{\"error\":\"QuotaExceededError\"}"), 5));
    }

    @Test
    public void twoSavesOfOneSongAtOnceStoreItOnce() throws Exception {
        List<Exception> failures = new CopyOnWriteArrayList<>();
        // Each download pauses midway, so the two overlap.
        Runnable save = () -> {
            try {
                // The progress callback parks the thread for 0.3 s on each call, so both downloads
                // are still writing while the other runs.
                new OfflineStore(app).save(server.base, song("s1"), (done, total) -> LockSupport.parkNanos(300_000_000L));
            } catch (Exception e) {
                failures.add(e);
            }
        };
        Thread other = new Thread(save);
        other.start();
        // The second save runs on the test thread, and join waits for the other thread before
        // checking.
        save.run();
        other.join();
        // Comparing the list's text with "[]" puts any caught exception into the failure message.
        assertEquals("[]", failures.toString());
        OfflineStore store = new OfflineStore(app);
        assertEquals(1, store.list().length());
        // The one kept file has the full served length, so the overlap neither truncated nor
        // appended to it.
        assertEquals(Server.AUDIO_BYTES, store.fileFor("s1").length());
    }

    @Test
    public void aFailedFetchLeavesNothingBehind() throws Exception {
        OfflineStore store = new OfflineStore(app);
        try {
            // The scripted server has no route for this id and answers 404.
            store.save(server.base, song("unknown"), null);
            fail();
        } catch (Exception e) {
            assertEquals("audio fetch 404", e.getMessage());
        }
        assertEquals(0, store.list().length());
        // Counts leftover .part files in the store's offline folder after the failed fetch.
        assertEquals(0, new File(app.getFilesDir(), "offline").list((d, n) -> n.endsWith(".part")).length);
    }
}

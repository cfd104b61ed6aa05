package cloud.syvenia.pulseradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Follows the server's listening room: polls it in the background, tells where the room is now,
 * predicts it from saved songs when the server can't be reached, and in trickle mode saves the
 * room's songs ahead of time.
 */
final class Room {
    private static final String TAG = "PulseRoom";
    private static final long FAST_MS = 2000;
    private static final long SLOW_MS = 10000;
    /** One Room per app; a new Application (as in a fresh process) gets its own. */
    private static volatile Room instance;

    private final Context app;
    private final SharedPreferences prefs;
    private final OfflineStore store;
    private final Object wake = new Object();
    private boolean started, poked;
    private volatile boolean fast, down;
    /** The last good answer, and the elapsedRealtime it came at. */
    private JSONObject last;
    private long lastAt;
    // trickle state, for status()
    private volatile String saving, error;
    private volatile long savingDone, savingTotal;

    /** Where the room is now. */
    static final class Position {
        final String videoId;
        final int index;
        final long offsetMs, durationMs, startedAtServer;
        final boolean paused;

        Position(String videoId, int index, long offsetMs, long durationMs, long startedAtServer, boolean paused) {
            this.videoId = videoId; this.index = index; this.offsetMs = offsetMs;
            this.durationMs = durationMs; this.startedAtServer = startedAtServer; this.paused = paused;
        }
    }

    /** Saved songs to play in the room's order, from where the room would be now. */
    static final class Plan {
        final List<JSONObject> tracks;
        final long startOffsetMs;
        final boolean joinsCurrent;

        Plan(List<JSONObject> tracks, long startOffsetMs, boolean joinsCurrent) {
            this.tracks = tracks; this.startOffsetMs = startOffsetMs; this.joinsCurrent = joinsCurrent;
        }
    }

    private Room(Context app) {
        this.app = app;
        prefs = app.getSharedPreferences("pulse", Context.MODE_PRIVATE);
        store = new OfflineStore(app);
    }

    static synchronized Room get(Context c) {
        Context app = c.getApplicationContext();
        if (instance == null || instance.app != app) instance = new Room(app);
        return instance;
    }

    /** The started flag makes repeat calls harmless, so only one poll thread ever runs. */
    synchronized void start() {
        if (started) return;
        started = true;
        Thread t = new Thread(() -> {
            while (instance == this) {
                poll();
                // After a saved song the loop goes on at once, to poll and save the next one.
                if (prefs.getBoolean("trickle", false) && !down && trickle()) continue;
                synchronized (wake) {
                    try { if (!poked) wake.wait(fast ? FAST_MS : SLOW_MS); } catch (InterruptedException e) { return; }
                    poked = false;
                }
            }
        }, "pulse-room");
        t.setDaemon(true);
        t.start();
    }

    /** Polls about every 2 s while on, slower otherwise. */
    void setFast(boolean on) { fast = on; }

    /** Polls at once. */
    void poke() {
        synchronized (wake) { poked = true; wake.notifyAll(); }
    }

    /** The last poll failed. */
    boolean serverDown() { return down; }

    void setTrickle(boolean on) {
        prefs.edit().putBoolean("trickle", on).apply();
        Diag.log(TAG, "trickle " + (on ? "on" : "off"));
        poke();
    }

    private void poll() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.BASE_URL + "/api/room").openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            String cookie = CookieManager.getInstance().getCookie(BuildConfig.BASE_URL);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            int code = c.getResponseCode();
            if (code != 200) { c.disconnect(); throw new Exception("room " + code); }
            JSONObject o;
            try (InputStream in = c.getInputStream()) {
                o = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } finally {
                c.disconnect();
            }
            synchronized (this) { last = o; lastAt = SystemClock.elapsedRealtime(); }
            if (down) Diag.log(TAG, "server back");
            down = false;
        } catch (Exception e) {
            if (!down) Diag.log(TAG, "WARN room poll failed: " + e);
            down = true;
        }
    }

    private static long durationMs(JSONObject song) { return (long) (song.optDouble("duration", 0) * 1000); }

    /**
     * Walks the last answer's queue by the songs' durations, from its song and the server's own
     * times, plus the device's elapsed time since it came: {index, offsetMs, startedAtServer}.
     */
    private long[] walk() {
        JSONArray q = last == null ? null : last.optJSONArray("queue");
        int i = last == null ? -1 : last.optInt("index", -1);
        if (q == null || i < 0 || i >= q.length()) return null;
        long started = last.optLong("startedAt");
        long offset = last.optLong("now") - started;
        if (!last.optBoolean("paused")) offset += SystemClock.elapsedRealtime() - lastAt;
        for (long dur = durationMs(q.optJSONObject(i)); dur > 0 && offset >= dur; dur = durationMs(q.optJSONObject(i))) {
            offset -= dur;
            started += dur;
            i = (i + 1) % q.length();
        }
        return new long[]{i, offset, started};
    }

    /** The room's song and offset now; null before the first good answer. */
    synchronized Position where() {
        long[] w = walk();
        if (w == null) return null;
        JSONObject song = last.optJSONArray("queue").optJSONObject((int) w[0]);
        return new Position(song.optString("videoId"), (int) w[0], w[1], durationMs(song), w[2],
                last.optBoolean("paused"));
    }

    /** The store's saved rows by videoId, read once. */
    private Map<String, JSONObject> saved() {
        Map<String, JSONObject> saved = new HashMap<>();
        for (JSONObject row : store.tracks()) saved.put(row.optString("videoId"), row);
        return saved;
    }

    /** Saved songs in queue order from the room's song now, wrapping round; null when none. */
    synchronized Plan predict() {
        long[] w = walk();
        if (w == null) return null;
        Map<String, JSONObject> saved = saved();
        JSONArray q = last.optJSONArray("queue");
        List<JSONObject> tracks = new ArrayList<>();
        for (int k = 0; k < q.length(); k++) {
            JSONObject row = saved.get(q.optJSONObject((int) ((w[0] + k) % q.length())).optString("videoId"));
            if (row != null) tracks.add(row);
        }
        if (tracks.isEmpty()) return null;
        boolean joins = tracks.get(0).optString("videoId")
                .equals(q.optJSONObject((int) w[0]).optString("videoId"));
        return new Plan(tracks, joins ? w[1] : 0, joins);
    }

    /** The row of the first saved song after index in the queue, or null. */
    synchronized JSONObject nextSavedAfter(int index) {
        JSONArray q = last == null ? null : last.optJSONArray("queue");
        Map<String, JSONObject> saved = q == null ? null : saved();
        for (int i = index + 1; q != null && i < q.length(); i++) {
            JSONObject row = saved.get(q.optJSONObject(i).optString("videoId"));
            if (row != null) return row;
        }
        return null;
    }

    /** Saves the first of the room's current and upcoming songs that is not saved yet. */
    private boolean trickle() {
        JSONObject next = null;
        synchronized (this) {
            long[] w = walk();
            if (w == null) return false;
            JSONArray q = last.optJSONArray("queue");
            Map<String, JSONObject> saved = saved();
            for (int k = 0; k < q.length() && next == null; k++) {
                JSONObject song = q.optJSONObject((int) ((w[0] + k) % q.length()));
                if (!saved.containsKey(song.optString("videoId"))) next = song;
            }
        }
        if (next == null) return false;
        saving = next.optString("videoId");
        savingDone = 0; savingTotal = 0;
        try {
            store.save(BuildConfig.BASE_URL, next, (done, total) -> { savingDone = done; savingTotal = total; });
            Diag.log(TAG, "trickle saved " + next.optString("title"));
            error = null;
            return true;
        } catch (Exception e) {
            error = String.valueOf(e.getMessage());
            Diag.log(TAG, "WARN trickle: " + error);
            return false;
        } finally {
            saving = null;
        }
    }

    /** {on, saving, done, total, saved, queue, error}: what trickle mode is doing. */
    JSONObject status() {
        JSONObject o = new JSONObject();
        try {
            int saved = 0, queued = 0;
            synchronized (this) {
                JSONArray q = last == null ? null : last.optJSONArray("queue");
                Map<String, JSONObject> rows = q == null ? null : saved();
                for (int i = 0; q != null && i < q.length(); i++, queued++)
                    if (rows.containsKey(q.optJSONObject(i).optString("videoId"))) saved++;
            }
            o.put("on", prefs.getBoolean("trickle", false));
            String now = saving;
            if (now != null) o.put("saving", now).put("done", savingDone).put("total", savingTotal);
            o.put("saved", saved).put("queue", queued);
            o.putOpt("error", error);
        } catch (Exception ignored) {}
        return o;
    }
}

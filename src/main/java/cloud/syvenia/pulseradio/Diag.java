package cloud.syvenia.pulseradio;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** On-device diagnostics, periodically POSTed to the server. */
final class Diag {
    /**
     * Oldest entries are dropped once the buffer passes this many lines, so memory stays bounded
     * while the server is unreachable.
     */
    private static final int MAX = 300;
    private static final ArrayDeque<String> buf = new ArrayDeque<>();
    /**
     * SimpleDateFormat is not thread-safe. It is only used inside the buf lock.
     */
    private static final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private static boolean started;

    static void log(String tag, String msg) {
        Log.i(tag, msg);
        synchronized (buf) {
            buf.addLast(fmt.format(new Date()) + " " + msg);
            while (buf.size() > MAX) buf.removeFirst();
        }
    }

    /**
     * The started flag makes repeat calls harmless, so only one upload thread ever runs.
     */
    static synchronized void start() {
        if (started) return;
        started = true;
        log("PulseDiag", "app start " + BuildConfig.VERSION_NAME);
        Thread t = new Thread(() -> {
            while (true) {
                try { Thread.sleep(20000); } catch (InterruptedException e) { return; }
                flush();
            }
        }, "pulse-diag");
        t.setDaemon(true);
        t.start();
    }

    private static void flush() {
        List<String> batch;
        // The batch is copied under the lock and posted outside it, so log() never waits on the
        // network.
        synchronized (buf) {
            if (buf.isEmpty()) return;
            batch = new ArrayList<>(buf);
        }
        try {
            JSONObject payload = new JSONObject()
                .put("app", "android")
                .put("version", BuildConfig.VERSION_NAME)
                .put("events", new JSONArray(batch));
            HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.BASE_URL + "/api/diag").openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The WebView's session cookie goes along, so the upload is tied to the signed-in
            // user.
            String cookie = CookieManager.getInstance().getCookie(BuildConfig.BASE_URL);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            try (OutputStream os = c.getOutputStream()) {
                os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            c.disconnect();
            // Lines are dropped only on a 2xx response. Failures keep them for the next 20-second
            // attempt.
            if (code >= 200 && code < 300) {
                synchronized (buf) {
                    // Only the batch's own lines (the same objects) leave the front: lines trimmed
                    // meanwhile are gone already, and newer lines stay.
                    for (String line : batch) if (buf.peekFirst() == line) buf.removeFirst();
                }
            }
        } catch (Exception ignored) {}
    }
}

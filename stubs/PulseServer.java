// Stand-in for the Pulse server and the radio service, which can't be had here. It serves their
// HTTP API (shared/JOBS.md) on loopback, with one room of a few songs that advances in real time:
//   java stubs/PulseServer.java PORT [UPDATE_VERSION_CODE]
// The update it offers has the given version code (default 15, one above the app's).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PulseServer {
    /** videoId, title, duration in seconds */
    static final String[][] SONGS = {
        {"v1", "First Light", "40"}, {"v2", "Night Drive", "35"}, {"v3", "Paper Boats", "45"}, {"v4", "Low Tide", "30"},
    };
    static final int AUDIO_BYTES = 320 * 1024;
    static final int METAINT = 8192;

    static int index;
    static long startedAt = System.currentTimeMillis();
    /** The offset the room was paused at, or -1 while it plays. */
    static long pausedOffset = -1;
    static int updateCode;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        updateCode = args.length > 1 ? Integer.parseInt(args[1]) : 15;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", PulseServer::handle);
        s.start();
        System.out.println("stand-in server on http://127.0.0.1:" + port + ", update versionCode " + updateCode);
    }

    static long durationMs(int i) { return Long.parseLong(SONGS[i][2]) * 1000; }

    /** Brings the room to now: a playing room moves on song by song as each one ends. */
    static synchronized void advance(long now) {
        if (pausedOffset >= 0) { startedAt = now - pausedOffset; return; }
        while (now - startedAt >= durationMs(index)) {
            startedAt += durationMs(index);
            index = (index + 1) % SONGS.length;
        }
    }

    static synchronized void move(int by, long now) {
        advance(now);
        index = Math.floorMod(index + by, SONGS.length);
        startedAt = now;
        if (pausedOffset >= 0) pausedOffset = 0;
    }

    static synchronized void togglePause(long now) {
        advance(now);
        pausedOffset = pausedOffset >= 0 ? -1 : now - startedAt;
    }

    static synchronized String room(long now) {
        advance(now);
        StringBuilder q = new StringBuilder();
        for (String[] song : SONGS) {
            if (q.length() > 0) q.append(',');
            q.append(String.format("{\"videoId\":\"%s\",\"title\":\"%s\",\"duration\":%s,\"thumb\":\"\"}", song[0], song[1], song[2]));
        }
        return String.format("{\"now\":%d,\"index\":%d,\"startedAt\":%d,\"paused\":%b,\"queue\":[%s]}",
            now, index, startedAt, pausedOffset >= 0, q);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = ex.getRequestMethod().equals("POST");
        long now = System.currentTimeMillis();
        try {
            if (path.equals("/api/room")) {
                send(ex, 200, room(now));
            } else if (post && (path.equals("/api/skip") || path.equals("/api/previous"))) {
                move(path.equals("/api/skip") ? 1 : -1, now);
                System.out.println(path + " -> " + room(now));
                send(ex, 200, room(now));
            } else if (post && path.equals("/api/pause")) {
                togglePause(now);
                send(ex, 200, room(now));
            } else if (path.startsWith("/audio/")) {
                String id = path.substring("/audio/".length());
                if (Arrays.stream(SONGS).noneMatch(song -> song[0].equals(id))) { send(ex, 404, "no such song"); return; }
                byte[] audio = new byte[AUDIO_BYTES];
                for (int i = 0; i < audio.length; i++) audio[i] = (byte) (id.charAt(i % id.length()) + i);
                send(ex, 200, audio);
            } else if (path.equals("/stream")) {
                stream(ex);
            } else if (post && path.equals("/api/diag")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher events = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"")
                    .matcher(body.substring(Math.max(0, body.indexOf("\"events\""))));
                if (events.find()) while (events.find()) System.out.println("diag: " + events.group(1).replace("\\/", "/").replace("\\\"", "\""));
                send(ex, 200, "{}");
            } else if (path.equals("/api/update")) {
                send(ex, 200, String.format("{\"versionCode\":%d,\"versionName\":\"1.%d\",\"url\":\"/update.apk\"}", updateCode, updateCode));
            } else if (path.equals("/update.apk")) {
                send(ex, 200, ("stand-in APK, versionCode " + updateCode).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "not found");
            }
        } finally {
            ex.close();
        }
    }

    /** The live stream: silent audio, with the current song's title every METAINT bytes when asked. */
    static void stream(HttpExchange ex) throws IOException {
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (icy) ex.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                out.write(new byte[METAINT]);
                if (icy) {
                    String title;
                    synchronized (PulseServer.class) { advance(System.currentTimeMillis()); title = SONGS[index][1]; }
                    byte[] meta = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                    byte[] block = new byte[1 + (meta.length + 15) / 16 * 16];
                    block[0] = (byte) ((meta.length + 15) / 16);
                    System.arraycopy(meta, 0, block, 1, meta.length);
                    out.write(block);
                }
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // the listener hung up
        }
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}

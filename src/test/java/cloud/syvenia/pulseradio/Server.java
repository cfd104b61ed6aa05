package cloud.syvenia.pulseradio;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A loopback server that the tests start and script, playing the Pulse server and the radio
 * service; the app is pointed at it before its BuildConfig loads.
 */
final class Server {
    static final Server ONE = new Server();
    static final int AUDIO_BYTES = 300 * 1024;

    final String base;
    /** "METHOD path cookie body" of each request. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();

    private Server() {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.setExecutor(Executors.newCachedThreadPool());
            s.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                requests.add(ex.getRequestMethod() + " " + path + " " + ex.getRequestHeaders().getFirst("Cookie")
                    + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                HttpHandler h = routes.get(path);
                if (h != null) h.handle(ex); else answer(ex, 404, new byte[0]);
                ex.close();
            });
            s.start();
            base = "http://127.0.0.1:" + s.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("pulse.baseUrl", base);
        System.setProperty("pulse.radioUrl", base);
    }

    /** A room of s1, s2, s3 (60 s each), at song index and offsetMs now, moving on in real time unless paused. */
    void room(int index, long offsetMs, boolean paused) {
        long setAt = System.currentTimeMillis();
        routes.put("/api/room", ex -> {
            long now = System.currentTimeMillis();
            answer(ex, 200, String.format("{\"now\":%d,\"index\":%d,\"startedAt\":%d,\"paused\":%b,\"queue\":["
                + "{\"videoId\":\"s1\",\"title\":\"One\",\"duration\":60},{\"videoId\":\"s2\",\"title\":\"Two\",\"duration\":60},"
                + "{\"videoId\":\"s3\",\"title\":\"Three\",\"duration\":60}]}",
                now, index, (paused ? now : setAt) - offsetMs, paused).getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The live stream; with a title, it answers ICY metadata carrying it. */
    void stream(String title) {
        routes.put("/stream", ex -> {
            byte[] meta = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
            byte[] body = new byte[16 + 1 + 64];
            body[16] = 4;
            System.arraycopy(meta, 0, body, 17, meta.length);
            if (title != null) ex.getResponseHeaders().set("icy-metaint", "16");
            answer(ex, 200, body);
        });
    }

    void on(String path, int code, String body) { on(path, code, body.getBytes(StandardCharsets.UTF_8)); }

    void on(String path, int code, byte[] body) { routes.put(path, ex -> answer(ex, code, body)); }

    /** The room at s1, 10 s in; each song's audio; a stream with ICY titles; no newer update. */
    void reset() {
        routes.clear();
        requests.clear();
        room(0, 10000, false);
        for (String id : new String[]{"s1", "s2", "s3"}) on("/audio/" + id, 200, new byte[AUDIO_BYTES]);
        stream(null);
        on("/api/update", 200, "{\"versionCode\":14,\"versionName\":\"1.4.1\",\"url\":\"/app.apk\"}");
    }

    /** The last request that starts with "METHOD path", or null. */
    String last(String prefix) {
        String found = null;
        for (String r : requests) if (r.startsWith(prefix)) found = r;
        return found;
    }

    private static void answer(com.sun.net.httpserver.HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}

package cloud.syvenia.pulseradio;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Hosts the Pulse web app full-screen. The web app talks to the PulseNative bridge,
 * which routes playback through PlaybackService.
 */
public class MainActivity extends Activity {
    private static final String PREFS = "pulse";
    private WebView web;
    private OfflineStore store;
    private Updater updater;
    private MediaController controller;
    private final List<Runnable> pending = new ArrayList<>();
    private ListenableFuture<MediaController> controllerFuture;
    private static final int REQ_MIC = 2;
    private PermissionRequest pendingMic;
    /**
     * Volatile because isPlaying() is read from the bridge thread, while the player listener
     * writes it.
     */
    private volatile boolean nativePlaying;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUserAgentString(s.getUserAgentString() + " PulseRadioAndroid/" + BuildConfig.VERSION_NAME);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // Exposed to the web app as window.PulseNative.
        web.addJavascriptInterface(new Bridge(), "PulseNative");

        // Granting the WebView's getUserMedia request requires the app itself to hold
        // RECORD_AUDIO at the OS level — the web app's permission prompt can't do it.
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest req) {
                runOnUiThread(() -> {
                    String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
                    boolean wantsMic = false;
                    for (String r : req.getResources()) if (audio.equals(r)) wantsMic = true;
                    // Only microphone capture is ever granted. Requests without audio are denied
                    // outright.
                    if (!wantsMic) { req.deny(); return; }
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        req.grant(new String[]{audio});
                    } else {
                        // The request is held until onRequestPermissionsResult answers the REQ_MIC
                        // prompt.
                        pendingMic = req;
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
                    }
                });
            }
        });

        // Keep navigation on our origin; send off-site links to the browser.
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                String base = Uri.parse(BuildConfig.BASE_URL).getHost();
                // An exact host match keeps the page in the WebView. Any other host, including a
                // subdomain, opens externally.
                if (base != null && base.equals(u.getHost())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true;
            }
        });

        Diag.start();
        store = new OfflineStore(this);
        Room.get(this).start();
        updater = new Updater(this, BuildConfig.BASE_URL);

        web.loadUrl(startUrl(getIntent()));
        connectController();
        askOnce();
        checkForUpdate(false);                     // passive check on launch
    }

    /** Open https links on our origin in place; anything else falls back to the home page. */
    private String startUrl(Intent i) {
        Uri data = i != null ? i.getData() : null;
        if (data != null) {
            if (!"https".equals(data.getScheme())) return BuildConfig.BASE_URL + "/"; // force cleartext off
            String base = Uri.parse(BuildConfig.BASE_URL).getHost();
            if (base == null || !base.equals(data.getHost())) return BuildConfig.BASE_URL + "/";
            return data.toString();
        }
        return BuildConfig.BASE_URL + "/";
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        if (i.getData() != null) web.loadUrl(startUrl(i));
    }

    /* ---- media controller ---- */

    private void connectController() {
        SessionToken token = new SessionToken(this, new ComponentName(this, PlaybackService.class));
        controllerFuture = new MediaController.Builder(this, token).buildAsync();
        controllerFuture.addListener(() -> {
            try {
                controller = controllerFuture.get();
                controller.addListener(new Player.Listener() {
                    @Override public void onMediaItemTransition(MediaItem item, int reason) {
                        // Tell the web UI which track is playing so its card stays in sync.
                        if (item == null || item.mediaId == null || item.mediaId.isEmpty()) return;
                        // JSONObject.quote turns the id into an escaped JS string literal, so
                        // quotes in it can't break the script.
                        js("window.__pulseNativeOffline&&window.__pulseNativeOffline("
                           + JSONObject.quote(item.mediaId) + ")");
                    }
                    @Override public void onIsPlayingChanged(boolean playing) {
                        nativePlaying = playing;
                        web.evaluateJavascript("window.__pulseNativeState&&window.__pulseNativeState("
                            + playing + ")", null);
                    }
                });
                for (Runnable r : pending) r.run();
                pending.clear();
            } catch (Exception ignored) {}
        }, MoreExecutors.directExecutor());
    }

    private void withController(Runnable r) {
        // Runs on the UI thread so pending is only touched there. Calls made before the controller
        // connects are queued and replayed in order by connectController().
        runOnUiThread(() -> { if (controller != null) r.run(); else pending.add(r); });
    }

    /* ---- JS bridge ---- */

    private class Bridge {
        @JavascriptInterface public String version() { return BuildConfig.VERSION_NAME; }
        @JavascriptInterface public boolean isPlaying() { return nativePlaying; }

        /**
         * The stream URL is passed under the key "url". PlaybackService reads it from that key.
         */
        @JavascriptInterface public void play(String url) {
            withController(() -> {
                Bundle a = new Bundle();
                a.putString("url", url);
                controller.sendCustomCommand(PlaybackService.PLAY_STREAM, a);
            });
        }
        @JavascriptInterface public void pause() { withController(() -> controller.pause()); }
        @JavascriptInterface public void resume() { withController(() -> controller.play()); }
        @JavascriptInterface public void setVolume(float v) {
            // Clamped to the player's 0..1 range. For example, 1.5 becomes 1 and -0.2 becomes 0.
            withController(() -> controller.setVolume(Math.max(0f, Math.min(1f, v))));
        }

        // Manual offline downloads
        @JavascriptInterface public String offlineList() { return store.list().toString(); }
        @JavascriptInterface public String offlineUsage() { return store.usage().toString(); }
        @JavascriptInterface public void offlineRemove(String vid) { store.remove(vid); }
        @JavascriptInterface public void offlineClear() { store.clear(); }

        @JavascriptInterface public void offlineSave(final String cbId, final String metaJson) {
            // The download blocks for a long time, so it runs off the bridge thread. Progress and
            // the final result reach JS through cb with the same cbId.
            new Thread(() -> {
                JSONObject res = new JSONObject();
                try {
                    store.save(BuildConfig.BASE_URL, new JSONObject(metaJson),
                        (done, total) -> {
                            try { cb(cbId, new JSONObject().put("progress", done).put("total", total)); }
                            catch (Exception ignored) {}
                        });
                    res.put("ok", true);
                } catch (Exception e) {
                    // String.valueOf turns a null message into the text "null", so the error key
                    // is always set.
                    try { res.put("error", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
                }
                cb(cbId, res);
            }).start();
        }

        @JavascriptInterface public void playOffline(String vidsJson, int startIndex) {
            withController(() -> {
                Bundle a = new Bundle();
                a.putString("ids", vidsJson);
                a.putInt("index", startIndex);
                controller.sendCustomCommand(PlaybackService.PLAY_OFFLINE, a);
            });
        }

        // Trickle mode
        @JavascriptInterface public void setTrickle(boolean on) { Room.get(MainActivity.this).setTrickle(on); }
        @JavascriptInterface public String trickleStatus() { return Room.get(MainActivity.this).status().toString(); }

        @JavascriptInterface public void offlineNext() { withController(() -> controller.seekToNextMediaItem()); }
        @JavascriptInterface public void offlinePrev() { withController(() -> controller.seekToPreviousMediaItem()); }

        // In-app updates. checkUpdate drives a JS banner; installUpdate hands the
        // downloaded update to the updater. versionCode lets the web app compare.
        @JavascriptInterface public int versionCode() { return BuildConfig.VERSION_CODE; }
        @JavascriptInterface public void checkUpdate() { runOnUiThread(() -> checkForUpdate(true)); }
        @JavascriptInterface public void installUpdate() {
            runOnUiThread(() -> {
                // The install permission may need granting first; remember our intent so we
                // can resume install() when the user comes back from the settings screen.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("installPending", true).apply();
                updater.install();
            });
        }

        // Now-playing metadata for the media session
        @JavascriptInterface public void setNowPlaying(String title, String artist, String art) {
            withController(() -> {
                Bundle a = new Bundle();
                a.putString("title", title);
                a.putString("artist", artist);
                a.putString("art", art);
                controller.sendCustomCommand(PlaybackService.SET_META, a);
            });
        }
    }

    private void cb(String cbId, JSONObject res) {
        js("window.__pulseOfflineCb&&window.__pulseOfflineCb(" + JSONObject.quote(cbId) + "," + res + ")");
    }

    /**
     * evaluateJavascript must run on the UI thread. cb() is called from download threads.
     */
    private void js(String code) { runOnUiThread(() -> web.evaluateJavascript(code, null)); }

    /* ---- updates ---- */

    /** Asks the updater for news and hands the result to the web UI (drives the banner). */
    private void checkForUpdate(boolean force) {
        updater.check(u -> {
            try { u.put("manual", force); } catch (Exception ignored) {}
            js("window.__pulseUpdate&&window.__pulseUpdate(" + u + ")");
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // The user enabled install permission and came back: resume the pending install.
        if (updater != null && updater.hasReady()
                && getPackageManager().canRequestPackageInstalls()
                && getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("installPending", false)) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("installPending", false).apply();
            updater.install();
        }
    }

    /* ---- permissions ---- */

    /** One-time asks: notifications and battery-optimisation exemption. */
    private void askOnce() {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Only one prompt is shown per call. The notification ask returns early, and its result
        // callback (onRequestPermissionsResult) calls askOnce again to reach the battery ask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED
                && !p.getBoolean("askedNotif", false)) {
            // The flag is saved before prompting, so a denial is never asked again.
            p.edit().putBoolean("askedNotif", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            return;
        }
        PowerManager pm = getSystemService(PowerManager.class);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())
                && !p.getBoolean("askedBattery", false)) {
            p.edit().putBoolean("askedBattery", true).apply();
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req == REQ_MIC) {
            if (pendingMic != null) {
                if (res.length > 0 && res[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                    pendingMic.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                else
                    pendingMic.deny();
                pendingMic = null;
            }
            return;
        }
        askOnce();
    }

    /* ---- back navigation & lifecycle ---- */

    @Override public void onBackPressed() {
        // Moves the task to the background instead of finishing the activity, so the page state
        // survives.
        if (web.canGoBack()) web.goBack(); else moveTaskToBack(true);
    }

    @Override protected void onDestroy() {
        // Releases the controller, or cancels the connection if it is still pending.
        if (controllerFuture != null) MediaController.releaseFuture(controllerFuture);
        if (web != null) web.destroy();
        super.onDestroy();
    }
}

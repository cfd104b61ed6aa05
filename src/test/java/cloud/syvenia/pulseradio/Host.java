package cloud.syvenia.pulseradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/** Android's part around the app under Robolectric, for the start and the tests. */
final class Host {
    /** The page: keeps each JavaScript the app evaluates in it (robolectric.properties names it). */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    static PlaybackService service;

    /** Free disk space from the real disk, a validated network, and PlaybackService created and bound. */
    static void start() {
        Application app = RuntimeEnvironment.getApplication();
        int blocks = (int) Math.min(Integer.MAX_VALUE, app.getFilesDir().getUsableSpace() / 4096);
        ShadowStatFs.registerStats(app.getFilesDir(), blocks, blocks, blocks);
        Page.scripts.clear();
        network(true);
        service = Robolectric.setupService(PlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, PlaybackService.class), service.onBind(new Intent()));
    }

    /** Gives the validated network or takes it away, with the callbacks Android makes. */
    static void network(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network n = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(n, caps);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (on) { cb.onAvailable(n); cb.onCapabilitiesChanged(n, caps); } else cb.onLost(n);
        }
    }

    /** Lets ms pass, the main looper and real time together. */
    static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Calls a PulseNative method on a thread of its own, as the WebView does, lets the main thread
     * run what it posted, and returns its answer.
     */
    static Object call(Activity a, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web(a)).getJavascriptInterface("PulseNative");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                if (types[i] == String.class) args[i] = String.valueOf(args[i]);
                else if (types[i] == int.class) args[i] = ((Number) args[i]).intValue();
                else if (types[i] == float.class) args[i] = ((Number) args[i]).floatValue();
            }
            Object[] answer = new Object[1];
            Exception[] failure = new Exception[1];
            Thread t = new Thread(() -> {
                try { answer[0] = m.invoke(bridge, args); } catch (Exception e) { failure[0] = e; }
            });
            t.start();
            t.join();
            if (failure[0] != null) throw failure[0];
            shadowOf(Looper.getMainLooper()).idle();
            return answer[0];
        }
        throw new NoSuchMethodException("PulseNative." + name);
    }
}

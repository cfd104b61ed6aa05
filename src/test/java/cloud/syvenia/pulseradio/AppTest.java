package cloud.syvenia.pulseradio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app started as Android starts it, against the tests' loopback server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final Server server = Server.ONE;
    static final String STREAM = server.base + "/stream";
    Context app;

    @Before
    public void host() {
        server.reset();
        Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> launch(Intent i) { return Robolectric.buildActivity(MainActivity.class, i).setup(); }

    static MainActivity launch() { return launch(new Intent(Intent.ACTION_MAIN)).get(); }

    static Intent link(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }

    /** Lets time pass until the condition holds, for at most the given seconds. */
    static boolean until(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) Host.pass(100);
        return condition.getAsBoolean();
    }

    /** The page was sent a script holding every part. */
    static boolean heard(String... parts) {
        for (String s : Host.Page.scripts) {
            boolean all = true;
            for (String p : parts) all &= s.contains(p);
            if (all) return true;
        }
        return false;
    }

    /** The session's player, as controllers see it. */
    static Player player() { return Host.service.onGetSession(null).getPlayer(); }

    /** The id of a saved song playing, or the address of the stream playing; "" with none. */
    static String playing() {
        MediaItem m = player().getCurrentMediaItem();
        if (m == null) return "";
        return m.mediaId.isEmpty() ? m.localConfiguration.uri.toString() : m.mediaId;
    }

    static boolean playingStream() { return playing().startsWith(STREAM + "?t="); }

    static JSONObject song(String id) throws Exception {
        return new JSONObject().put("videoId", id).put("title", "Song " + id).put("duration", 60);
    }

    /** Saves songs into the store, as an earlier session of the app did. */
    void saved(String... ids) throws Exception {
        for (String id : ids) new OfflineStore(app).save(server.base, song(id), null);
    }
}

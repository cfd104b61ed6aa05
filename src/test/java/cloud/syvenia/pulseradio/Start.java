package cloud.syvenia.pulseradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): runs Pulse Radio in Robolectric against the stand-in server on
 * pulse.port, with pulse.link as the intent's data when given, and plays the web page's part
 * from the file of calls pulse.calls. Not a test: the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private int scripts, logs;

    @Test
    public void run() throws Exception {
        String base = "http://127.0.0.1:" + System.getProperty("pulse.port", "8080");
        System.setProperty("pulse.baseUrl", base);
        System.setProperty("pulse.radioUrl", base);
        Host.start();
        String link = System.getProperty("pulse.link");
        Intent launch = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("loaded " + shadowOf(Host.web(a)).getLastLoadedUrl());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("pulse.calls", "calls.txt")))) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty() || call[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            if (call[0].equals("wait")) {
                for (double s = Double.parseDouble(call[1]); s > 0; s -= 0.25) { Host.pass(250); report(); }
            } else if (call[0].equals("network")) {
                Host.network(call[1].equals("on"));
            } else {
                Object[] args = call.length > 1 ? toArray(new JSONArray(call[1])) : new Object[0];
                System.out.println(call[0] + " -> " + Host.call(a, call[0], args));
            }
        }
    }

    private static Object[] toArray(JSONArray a) throws Exception {
        Object[] out = new Object[a.length()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i);
        return out;
    }

    /** Prints what the app did since the last report: page scripts, started activities, log lines. */
    private void report() {
        while (scripts < Host.Page.scripts.size()) System.out.println("js: " + Host.Page.scripts.get(scripts++));
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            System.out.println("activity: " + i.getAction() + " " + i.getData());
        while (logs < ShadowLog.getLogs().size()) {
            ShadowLog.LogItem l = ShadowLog.getLogs().get(logs++);
            if (l.tag.startsWith("Pulse")) System.out.println("log: " + l.tag + " " + l.msg);
        }
    }
}

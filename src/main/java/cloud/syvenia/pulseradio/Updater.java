/*
 * Checks the server's update endpoint on a background thread, downloads any build whose version
 * code beats BuildConfig.VERSION_CODE into an update folder as <code>.apk, and later installs the
 * highest such file through a PackageInstaller session. check and install share only that folder:
 * check leaves a complete .apk there, ready and hasReady scan it, and install streams the chosen
 * file into the session. The caller's Callback runs on the worker thread, not the main thread.
 * install may first open the unknown-sources settings screen, returning early until that
 * permission is granted.
 */
package cloud.syvenia.pulseradio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/** In-app updates: finds a newer build on the server, downloads it and hands it to the installer. */
final class Updater {
    private static final String TAG = "PulseUpdate";
    /**
     * Private broadcast action the install session reports to; the receiver below listens for it
     * and the status intent is pinned to this package.
     */
    private static final String ACTION_STATUS = "cloud.syvenia.pulseradio.INSTALL_STATUS";

    /** Receives the answer of one check. */
    interface Callback { void on(JSONObject update); }

    private final Activity activity;
    private final String baseUrl;
    /** Downloaded updates, each named by its version code. */
    private final File dir;

    Updater(Activity activity, String baseUrl) {
        this.activity = activity;
        this.baseUrl = baseUrl;
        // The folder sits under the app's private files dir; the mkdirs result is ignored, so a
        // failure shows up later as a failed download or an empty listing.
        dir = new File(activity.getFilesDir(), "update");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
    }

    /**
     * Off the main thread: asks the server, downloads a newer build, and answers cb once with
     * {available, versionCode, versionName, ready}, {available: false} or {available: false, error}.
     */
    void check(Callback cb) {
        // Network calls cannot run on the main thread, and cb is called from this thread too, so a
        // caller that touches views must post back itself.
        new Thread(() -> {
            JSONObject res = new JSONObject();
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "/api/update").openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(15000);
                int code = c.getResponseCode();
                // A non-200 answer becomes an exception, so the catch below turns it into
                // available false with the error text "update check <code>".
                if (code != 200) { c.disconnect(); throw new Exception("update check " + code); }
                JSONObject u;
                try (InputStream in = c.getInputStream()) {
                    // The \A delimiter makes next() return the whole body as one token; an empty
                    // body throws NoSuchElementException, which is handled as a failed check.
                    u = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                } finally {
                    c.disconnect();
                }
                // getInt throws when versionCode is missing or not numeric, which also ends in the
                // error answer.
                int versionCode = u.getInt("versionCode");
                // Only a strictly higher code counts: 14 against a build of 14 answers available
                // false.
                if (versionCode > BuildConfig.VERSION_CODE) {
                    // A relative url such as /app.apk resolves against baseUrl with a trailing
                    // slash, while an absolute one replaces it; ready true is only reported after
                    // download returns without throwing.
                    download(new URL(new URL(baseUrl + "/"), u.getString("url")), versionCode);
                    res.put("available", true).put("versionCode", versionCode)
                       .put("versionName", u.optString("versionName")).put("ready", true);
                } else {
                    res.put("available", false);
                }
            } catch (Exception e) {
                Diag.log(TAG, "WARN update check: " + e);
                // getMessage may be null, which String.valueOf turns into the text "null".
                try { res.put("available", false).put("error", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
            }
            cb.on(res);
        }, "pulse-update").start();
    }

    private void download(URL url, int versionCode) throws Exception {
        File apk = new File(dir, versionCode + ".apk");
        // An existing .apk for this code counts as already downloaded, so repeated checks fetch
        // each version once.
        if (apk.exists()) return;
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // The read timeout is longer than the check's, since the body is a whole APK.
        c.setConnectTimeout(15000); c.setReadTimeout(60000);
        int code = c.getResponseCode();
        if (code != 200) { c.disconnect(); throw new Exception("update fetch " + code); }
        // As in OfflineStore: a .part file, renamed only when complete.
        File tmp = new File(dir, versionCode + ".part");
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
            copy(in, out);
        } catch (Exception e) {
            // Removes a partial download on failure; ready ignores .part names either way.
            tmp.delete();
            throw e;
        } finally {
            c.disconnect();
        }
        // renameTo signals failure only by returning false, so it is turned into an exception and
        // check answers with an error instead of ready true.
        if (!tmp.renameTo(apk)) throw new Exception("could not store update");
        Diag.log(TAG, "update " + versionCode + " downloaded");
    }

    /** The newest downloaded update above this build, or null. */
    private File ready() {
        File best = null;
        // Starting from this build's code means only newer files qualify: with VERSION_CODE 14 and
        // files 13.apk and 15.apk, only 15.apk is returned.
        int bestCode = BuildConfig.VERSION_CODE;
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) {
            if (!f.getName().endsWith(".apk")) continue;
            try {
                // A name like 15.apk parses to 15; any other .apk name fails to parse and is
                // skipped.
                int code = Integer.parseInt(f.getName().replace(".apk", ""));
                if (code > bestCode) { best = f; bestCode = code; }
            } catch (NumberFormatException ignored) {}
        }
        return best;
    }

    /**
     * Scans the folder on each call, so it reflects downloads finished since the last call.
     */
    boolean hasReady() { return ready() != null; }

    /**
     * Installs the downloaded update: first sends the user to allow installs from this app when
     * needed (MainActivity.onResume comes back here), then hands it to the system installer.
     */
    void install() {
        File apk = ready();
        if (apk == null) return;
        // Without install permission the user is sent to this app's settings page and nothing is
        // installed; a later call, once allowed, goes on.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        Context app = activity.getApplicationContext();
        try {
            PackageInstaller pi = activity.getPackageManager().getPackageInstaller();
            // The session id doubles as the request code of the status PendingIntent below.
            int id = pi.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session s = pi.openSession(id)) {
                // The declared length tells the session how many bytes to expect; fsync puts them
                // on disk before commit.
                try (InputStream in = new FileInputStream(apk); OutputStream out = s.openWrite("update.apk", 0, apk.length())) {
                    copy(in, out);
                    s.fsync(out);
                }
                // The installer answers here; when it needs the user's confirmation, show it.
                app.registerReceiver(new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) {
                        // A missing status defaults to STATUS_FAILURE, which takes the logging
                        // branch and unregisters.
                        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                        Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                        // The confirmation is started from a receiver, not an Activity, so it
                        // needs FLAG_ACTIVITY_NEW_TASK; the receiver stays registered to hear the
                        // final result after the user answers.
                        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
                            c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } else {
                            Diag.log(TAG, "install status " + status);
                            c.unregisterReceiver(this);
                        }
                    }
                }, new IntentFilter(ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED);
                // setPackage keeps the broadcast inside this app, matching the not-exported
                // receiver.
                Intent status = new Intent(ACTION_STATUS).setPackage(app.getPackageName());
                // FLAG_MUTABLE lets the installer fill in the status and confirmation extras read
                // above; FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the
                // same request code.
                s.commit(PendingIntent.getBroadcast(app, id, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
            // Commit only starts the install; success or failure arrives later at the receiver.
            Diag.log(TAG, "install session " + id + " committed");
        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal back.
            Diag.log(TAG, "WARN install failed: " + e);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        // A 64 KiB buffer; the loop ends when read returns -1 at the end of the stream.
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}

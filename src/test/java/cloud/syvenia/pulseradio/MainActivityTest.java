/*
 * Drives MainActivity through Robolectric against the loopback test server: the WebView's first
 * load, its settings and bridge answers, which deep links and clicked links stay in the app,
 * microphone requests from the page, the notification then battery prompts asked once, back
 * handling, and the update offer and install. Results are read through shadows, Host.call and the
 * scripts sent to the page, and background work is waited on with until. Permission prompts are
 * answered by feeding the result the system would deliver back into the activity.
 */
package cloud.syvenia.pulseradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1 to 6 and 15: launch, links, the microphone, one-time asks, back, updates. */
public class MainActivityTest extends AppTest {
    @Test
    public void launchLoadsHomeWithBridgeUserAgentAndStartsTheParts() throws Exception {
        MainActivity a = launch();
        WebView web = Host.web(a);
        assertEquals(server.base + "/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // The user agent ends with a bridge token carrying the same version name that version()
        // returns.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" PulseRadioAndroid/1.4.1"));
        assertEquals("1.4.1", Host.call(a, "version"));
        assertEquals(14, Host.call(a, "versionCode"));
        // The room poll and the update answer both come from background work after launch, so the
        // test waits up to five seconds for both.
        assertTrue(until(() -> server.last("GET /api/room") != null && heard("__pulseUpdate"), 5));
    }

    @Test
    public void deepLinksLoadInPlaceOnlyOnOwnHostOverHttps() throws Exception {
        // Built from the test server's host but with https, the one scheme that loads in place.
        String own = "https://" + Uri.parse(server.base).getHost() + "/room/7";
        ActivityController<MainActivity> c = launch(link(own));
        WebView web = Host.web(c.get());
        assertEquals(own, shadowOf(web).getLastLoadedUrl());
        // A foreign host falls back to the home page instead of loading.
        c.newIntent(link("https://elsewhere.example/room/7"));
        assertEquals(server.base + "/", shadowOf(web).getLastLoadedUrl());
        // The same host over http also falls back to home.
        c.newIntent(link(own.replace("https:", "http:") + "?x"));
        assertEquals(server.base + "/", shadowOf(web).getLastLoadedUrl());
        // A second own link delivered through newIntent replaces the page.
        c.newIntent(link(own + "?again"));
        assertEquals(own + "?again", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksOnOwnHostStayAndOthersOpenInTheBrowser() {
        MainActivity a = launch();
        WebView web = Host.web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the WebView loads the link itself; true means the app took it and started an
        // outside activity, checked next.
        assertFalse(client.shouldOverrideUrlLoading(web, request(server.base + "/queue")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://sub.pulse.example/x")));
        assertEquals(Uri.parse("https://sub.pulse.example/x"), shadowOf(a).getNextStartedActivity().getData());
    }

    /**
     * Every method of the proxy returns the parsed Uri, so getUrl yields the address under test.
     */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /** A page's request for devices, remembering the answer. */
    static final class Ask extends PermissionRequest {
        final String resource;
        /**
         * Stays "none" until grant or deny is called, so a test can tell no answer from a refusal.
         */
        String answer = "none";

        Ask(String resource) { this.resource = resource; }

        @Override public Uri getOrigin() { return Uri.parse(server.base); }
        @Override public String[] getResources() { return new String[]{resource}; }
        /**
         * Records only the first granted resource, the one each Ask carries.
         */
        @Override public void grant(String[] resources) { answer = "granted " + resources[0]; }
        @Override public void deny() { answer = "denied"; }
    }

    /** Answers the app's permission prompt as the system does. */
    static void answer(MainActivity a, String permission, int result) {
        Intent prompt = shadowOf(a).getNextStartedActivity();
        // The extras carry the names and results a permission request returns, so the activity's
        // result callback sees the given answer for that one permission.
        shadowOf(a).receiveResult(prompt, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void microphoneIsGrantedOnlyWithRecordAudio() {
        // Marks both one-time asks as done, so the first prompt captured below is the microphone
        // one.
        app.getSharedPreferences("pulse", 0).edit().putBoolean("askedNotif", true).putBoolean("askedBattery", true).commit();
        MainActivity a = launch();
        android.webkit.WebChromeClient chrome = shadowOf(Host.web(a)).getWebChromeClient();
        // Video capture is denied outright, with no permission prompt.
        Ask camera = new Ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        assertEquals("denied", camera.answer);

        Ask refused = new Ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(refused);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        answer(a, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        assertEquals("denied", refused.answer);

        Ask allowed = new Ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(allowed);
        answer(a, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertEquals("granted " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, allowed.answer);

        // With RECORD_AUDIO already held, the request is granted without a prompt, so no answer
        // call follows.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Ask held = new Ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(held);
        assertEquals("granted " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, held.answer);
    }

    @Test
    public void notificationsThenBatteryAreEachAskedOnceEver() {
        MainActivity a = launch();
        // The notification prompt comes first; the battery settings screen opens only after it is
        // answered, even when denied.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        answer(a, Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_DENIED);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());

        // A second launch shares the app's preferences and asks nothing.
        MainActivity again = launch();
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void backGoesBackInThePageElseMovesTheTaskBack() {
        MainActivity a = launch();
        // With page history, back goes back in the WebView and the task stays in front.
        shadowOf(Host.web(a)).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(Host.web(a)).getGoBackInvocations());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        shadowOf(Host.web(a)).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void newerUpdateIsOfferedThenInstalledOnceUnknownAppsAreAllowed() throws Exception {
        // 15 is above the versionCode 14 asserted in the launch test, so the update counts as
        // newer.
        server.on("/api/update", 200, "{\"versionCode\":15,\"versionName\":\"1.5.0\",\"url\":\"/app.apk\"}");
        // The body is just bytes; this test checks only that an install session gets committed.
        server.on("/app.apk", 200, "an APK");
        ActivityController<MainActivity> c = launch(link(server.base + "/"));
        MainActivity a = c.get();
        // The check at launch reports manual false; the one asked for through the bridge reports
        // manual true.
        assertTrue(until(() -> heard("\"available\":true", "\"versionCode\":15", "\"ready\":true", "\"manual\":false"), 5));
        Host.call(a, "checkUpdate");
        assertTrue(until(() -> heard("\"available\":true", "\"manual\":true"), 5));

        Host.call(a, "installUpdate");
        // Without install permission, installUpdate opens the unknown-sources settings first.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming is the way back from that settings screen; it retries the install,
        // which now commits.
        c.pause().resume();
        assertTrue(ShadowLog.getLogsForTag("PulseUpdate").stream().anyMatch(l -> l.msg.contains("committed")));
    }

    @Test
    public void updateCheckSaysWhenNothingIsNewerOrTheCheckFails() throws Exception {
        MainActivity a = launch();
        // The default update answer is not newer than this build, so the launch check reports
        // exactly this object.
        assertTrue(until(() -> heard("{\"available\":false,\"manual\":false}"), 5));
        server.on("/api/update", 500, "down");
        Host.call(a, "checkUpdate");
        // The error text is the message of Updater.check's non-200 branch.
        assertTrue(until(() -> heard("\"available\":false", "\"error\":\"update check 500\"", "\"manual\":true"), 5));
    }
}

/*
 * Robolectric tests that drive WebActivity the way a real launch does: launch() builds
 * MainActivity, takes the intent it started and builds WebActivity from that intent, so every test
 * goes through the launcher's "url" extra. The tests then look at the WebView through its
 * Robolectric shadow: the last URL loaded, the registered "Android" JavaScript interface, its
 * settings and its WebViewClient. request() fakes a WebResourceRequest so the client's error
 * callback can be called for main-frame and sub-frame loads. Every expected URL is built from
 * BASE, so the assertions assume it equals the app's baseUrl string.
 */
package com.tornevia.purbanchal_biratnagar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * Expected value of R.string.baseUrl; the first test fails if the two differ, and the site
     * paths below are appended to it.
     */
    static final String BASE = "http://localhost:8089/";

    /**
     * Checks that the launcher finished itself, then builds WebActivity from the intent it started
     * and runs it through create, start and resume, so its extras match a real launch.
     */
    static ActivityController<WebActivity> launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(WebActivity.class, started).setup();
    }

    static WebView webView(WebActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * Minimal request whose only varying answer is isForMainFrame, the one thing the error test
     * depends on; the URL is always BASE.
     */
    static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(BASE); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Plain launch with Robolectric's default connected network: expects BASE loaded, the bridge
     * registered, JavaScript and DOM storage on, and the default cache mode.
     */
    @Test
    public void launcherOpensBaseUrlWithBridge() {
        WebView view = webView(launch().get());
        ShadowWebView shadow = shadowOf(view);
        assertEquals(BASE, shadow.getLastLoadedUrl());
        assertNotNull(shadow.getJavascriptInterface("Android"));
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, view.getSettings().getCacheMode());
    }

    @Test
    public void offlineLaunchReadsCacheFirst() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection; the activity is then
        // expected to read the cache first but still ask for BASE.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebView view = webView(launch().get());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, view.getSettings().getCacheMode());
        assertEquals(BASE, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void linksDialStayOnSiteOrLeave() throws Exception {
        WebActivity activity = launch().get();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A tel: link returns true, meaning handled, and starts ACTION_DIAL with the same URI
        // instead of loading it in the page.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0215550100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0215550100", dial.getDataString());

        // A URL under BASE is expected to load inside the WebView and start no activity.
        client.shouldOverrideUrlLoading(view, BASE + "Mobile/Student?id=3");
        assertEquals(BASE + "Mobile/Student?id=3", shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A different host and the same host on another port both count as off-site and go to
        // ACTION_VIEW, so the test expects the site match to take the port into account.
        for (String outside : new String[]{"https://example.org/", "http://localhost:9999/"}) {
            client.shouldOverrideUrlLoading(view, outside);
            Intent viewIntent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewIntent.getAction());
            assertEquals(outside, viewIntent.getDataString());
        }
        // With checkActivities(true), Robolectric throws when no activity resolves an intent; the
        // market: link must still not throw here, so the activity has to cope with a link nothing
        // can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(view, "market://details?id=none");

        // A sub-frame error leaves the student page as the last URL; only a main-frame error
        // replaces the page with the bundled error page.
        client.onReceivedError(view, request(false), null);
        assertEquals(BASE + "Mobile/Student?id=3", shadowOf(view).getLastLoadedUrl());
        client.onReceivedError(view, request(true), null);
        assertEquals("file:///android_asset/errorPage.html", shadowOf(view).getLastLoadedUrl());
        // open throws if the asset is missing, so this proves errorPage.html is packaged.
        activity.getAssets().open("errorPage.html").close();
    }

    @Test
    public void settingsMenuRunsShowMenu() {
        WebActivity activity = launch().get();
        Menu menu = new RoboMenu(activity);
        // The menu must inflate with action_settings, and choosing that item runs the page's own
        // showMenu() through a javascript: URL.
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        assertEquals("javascript:showMenu()", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void backReloadsHomeThenSecondPressLeaves() {
        WebActivity activity = launch().get();
        WebView view = webView(activity);
        view.loadUrl(BASE + "Mobile/Student?id=3");

        // From a page other than home, the first Back press is expected to return to BASE and keep
        // the activity open; the second, made from BASE, finishes it.
        activity.onBackPressed();
        assertEquals(BASE, shadowOf(view).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

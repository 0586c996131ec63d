/*
 * Drives the screen's WebViewClient.shouldOverrideUrlLoading with many kinds of link and checks
 * where each one goes. Each link is either loaded in the web view, handed to another app as a VIEW
 * intent, or left to the WebView itself. follow asserts the boolean the client returns and takes
 * the next started intent, which is null when nothing was launched.
 */
package com.tortalor.tortalor.screen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortalor.tortalor.R;
import com.tortalor.tortalor.screen.activity.TortalorWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WebViewRoutingTest {

    TortalorWebViewActivity activity;
    WebView web;
    WebViewClient client;

    @Before
    public void setUp() {
        activity = WebViewScreenTest.open().get();
        web = activity.findViewById(R.id.webview);
        client = shadowOf(web).getWebViewClient();
    }

    /** Routes the link as the page would follow it; answers the intent started outside, or null. */
    Intent follow(String url, boolean handled) {
        assertEquals(handled, client.shouldOverrideUrlLoading(web, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    void outside(String url, String expected) {
        Intent intent = follow(url, true);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(expected, intent.getDataString());
    }

    @Test
    public void routing() {
        // An ordinary https link is loaded in the screen's own web view and starts nothing.
        assertNull(follow("https://x.test/page", true));
        assertEquals("https://x.test/page", shadowOf(web).getLastLoadedUrl());
        // Store links, apk downloads and this download page are opened outside with their URL
        // unchanged.
        for (String url : Arrays.asList("market://details?id=com.pay.app", "https://x.test/app.apk",
                "http://m.ahnlab.com/kr/site/download")) {
            outside(url, url);
        }
        // For an intent: link whose package has no launchable activity, the client opens that
        // package's store page instead.
        outside("intent://pay#Intent;scheme=payapp;package=com.pay.app;end", "market://details?id=com.pay.app");
        // mailto: and tel: return false, which leaves them to the WebView, and start nothing.
        assertNull(follow("mailto:help@x.test", false));
        assertNull(follow("tel:0212345678", false));
        // about:blank is reported as handled but neither loaded nor started, so the last loaded
        // URL stays the same.
        assertNull(follow("about:blank", true));
        assertEquals("https://x.test/page", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void intentToInstalledApp() {
        ComponentName main = new ComponentName("com.pay.app", "com.pay.app.Main");
        // Registering a launcher activity makes com.pay.app count as installed.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
        Intent intent = follow("intent://pay#Intent;scheme=payapp;package=com.pay.app;end", true);
        // The intent: link is parsed into its own data (scheme payapp) and package, and the
        // category BROWSABLE is added.
        assertEquals("payapp://pay", intent.getDataString());
        assertEquals("com.pay.app", intent.getPackage());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}

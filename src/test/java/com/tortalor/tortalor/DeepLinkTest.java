/*
 * Checks deep-link entry. WebStartActivity, opened with a VIEW intent for the link, stores it as
 * the application's launchUri, sets initialized, forwards the same data to IntroActivity and
 * finishes. openWith then runs the intro against a backend provisioning a given URL and reads the
 * URL it hands off to; the link's path replaces the provisioned path while scheme, host, port and
 * query come from the provisioned URL.
 */
package com.tortalor.tortalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.tortalor.tortalor.activity.IntroActivity;
import com.tortalor.tortalor.screen.activity.WebStartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Has both a path and a query, so the tests show the path is kept and x=1 is dropped.
     */
    private static final String LINK = "tortalor://open/some/path?x=1";
    private BackendStandIn backend;

    /**
     * Nulling the field lets openWith call this safely before every start, even twice in one test.
     */
    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    private static WebStartActivity open() {
        return Robolectric.buildActivity(WebStartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup().get();
    }

    @Test
    public void webStartRecordsAndForwards() {
        WebStartActivity start = open();
        TortalorApplication app = (TortalorApplication) start.getApplication();
        // The link is kept on the application exactly as received.
        assertEquals(LINK, app.launchUri.toString());
        assertTrue(app.initialized);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LINK, next.getDataString());
        assertTrue(start.isFinishing());
    }

    /** The URL the intro hands off to when the link opens the app and the backend provisions url. */
    private String openWith(String url) throws Exception {
        // openWith runs twice in one test; the earlier backend must be stopped first.
        stopBackend();
        backend = TestSupport.startBackend("url", url);
        WebStartActivity start = open();
        // Grants the notification permission up front, so the intro finds it already granted.
        shadowOf(start.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent next = shadowOf(start).getNextStartedActivity();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        return ProvisioningTest.handedOff(intro);
    }

    @Test
    public void linkPathJoinsProvisionedUrl() throws Exception {
        assertEquals("http://localhost/some/path?from=app", openWith("http://localhost/app/main?from=app"));
        // The provisioned port is kept, and with no provisioned query the result has none.
        assertEquals("http://localhost:8080/some/path", openWith("http://localhost:8080/app/main"));
    }
}

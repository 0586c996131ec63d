/*
 * Covers what IntroActivity does between launch and hand-off: the notification-permission prompt,
 * the provisioning request to BackendStandIn, server failures, update prompts and a one-time
 * notice. Each test configures BackendStandIn with key and value pairs and launches the intro. It
 * then answers each dialog in turn with answer, and finally reads where the intro went with
 * handedOff. BackendStandIn records every main request, so the query the intro sent can be
 * checked.
 */
package com.tortalor.tortalor;

import static com.tortalor.tortalor.screen.activity.TortalorWebViewActivity.EXTRA_DATA_BUNDLE;
import static com.tortalor.tortalor.screen.activity.TortalorWebViewActivity.EXTRA_URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tortalor.tortalor.activity.IntroActivity;
import com.tortalor.tortalor.screen.activity.TortalorWebViewActivity;

import dialog.MessageDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    private static final String PERMISSION = Manifest.permission.POST_NOTIFICATIONS;
    private static final int OK = R.id.dialogNegativeButton;
    private static final int CANCEL = R.id.dialogPositiveButton;
    private BackendStandIn backend;

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /**
     * Stops any running backend first so a test can reconfigure it partway through. config is read
     * as alternating keys and values, and no arguments give its defaults.
     */
    private void backend(Object... config) throws Exception {
        stopBackend();
        backend = TestSupport.startBackend(config);
    }

    /**
     * Permissions granted on the shadow application stay granted for the rest of the test.
     */
    private static IntroActivity launch(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        }
        return Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    /** Waits for the intro's next dialog and presses the button; its message, or null if the intro closed first. */
    static String answer(IntroActivity intro, int button) {
        // A one-element array, so the polling lambda can hand the found dialog out.
        MessageDialogFragment[] shown = new MessageDialogFragment[1];
        // Stops waiting as soon as either the intro has finished, so no further dialog will come,
        // or a MessageDialogFragment is visibly showing.
        TestSupport.waitUntil(() -> intro.isFinishing() || (shown[0] = showing(intro)) != null);
        if (shown[0] == null) {
            return null;
        }
        // The message is read before the click, since the click may dismiss the dialog.
        String message = ((TextView) shown[0].getDialog().findViewById(R.id.dialogMessage)).getText().toString();
        shown[0].getDialog().findViewById(button).performClick();
        return message;
    }

    private static MessageDialogFragment showing(IntroActivity intro) {
        // Only a dialog whose window is showing counts, so a dismissed fragment still held by the
        // manager is passed over.
        for (Fragment f : intro.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageDialogFragment && ((MessageDialogFragment) f).getDialog() != null
                    && ((MessageDialogFragment) f).getDialog().isShowing()) {
                return (MessageDialogFragment) f;
            }
        }
        return null;
    }

    /** The web view URL the intro handed off to, or null when it closed without. */
    static String handedOff(IntroActivity intro) {
        TestSupport.waitUntil(intro::isFinishing);
        // Drains the started activities in order and returns the URL of the first one aimed at the
        // web view screen. Intents without a component, such as the store's ACTION_VIEW, are
        // skipped.
        for (Intent i; (i = shadowOf(intro).getNextStartedActivity()) != null; ) {
            if (TortalorWebViewActivity.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) {
                return i.getBundleExtra(EXTRA_DATA_BUNDLE).getString(EXTRA_URL);
            }
        }
        return null;
    }

    @Test
    public void firstLaunchPromptsOnce() throws Exception {
        backend();
        IntroActivity intro = launch(false);
        assertEquals(intro.getString(R.string.notification_permission_message), answer(intro, OK));
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        // The intro asks with request code 3, and the test answers it directly with
        // PERMISSION_DENIED, which is -1.
        assertEquals(3, request.requestCode);
        assertEquals(PERMISSION, request.requestedPermissions[0]);
        intro.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{-1});
        // Denying the permission does not block the hand-off.
        assertNotNull(handedOff(intro));
        // The second launch finishes without any dialog, so answer returns null: the prompt is
        // only shown once.
        assertNull(answer(launch(false), OK));
        // Both launches still sent their provisioning request.
        assertEquals(2, backend.mainRequests.size());
    }

    @Test
    public void provisionsAndHandsOff() throws Exception {
        backend("url", "http://localhost/start?a=1");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "dev1");
        // The model contains & and =, so without encoding it would split into a second query
        // parameter. The checks below expect it whole and no stray x.
        ShadowBuild.setModel("SM G9&x=1");
        IntroActivity intro = launch(true);
        assertEquals("http://localhost/start?a=1", handedOff(intro));
        Map<String, String> query = backend.mainRequests.get(0);
        // The device id sent under imei is the Settings.Secure android_id.
        assertEquals("dev1", query.get("imei"));
        assertEquals("21", query.get("appCode"));
        assertEquals("2.1", query.get("appVersion"));
        assertEquals("SM G9&x=1", query.get("model"));
        assertNull(query.get("x"));
    }

    @Test
    public void failureShowsMessageAndCloses() throws Exception {
        backend("result", "FAIL", "result_msg", "점검 중입니다.");
        IntroActivity intro = launch(true);
        // With result FAIL the server's result_msg is shown and the intro closes without a
        // hand-off.
        assertEquals("점검 중입니다.", answer(intro, OK));
        assertNull(handedOff(intro));
        stopBackend();
        intro = launch(true);
        // With the backend stopped the request fails, and the intro's own request error message is
        // shown before it closes.
        assertEquals(intro.getString(R.string.request_error_message), answer(intro, OK));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void updatePrompt() throws Exception {
        // latest_version 22 is above the app's code 21. The empty message and URI make the intro
        // fall back to its own update text and a market link to its package.
        backend("latest_version", 22, "update_message", "", "update_uri", "");
        IntroActivity intro = launch(true);
        assertEquals(intro.getString(R.string.update_message), answer(intro, OK));
        Intent store = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.tortalor.tortalor", store.getDataString());
        assertTrue(intro.isFinishing());
        backend("latest_version", 22, "min_version", 22);
        intro = launch(true);
        // With min_version 22 the update is required, so declining closes the intro without a
        // hand-off.
        assertNotNull(answer(intro, CANCEL));
        assertNull(handedOff(intro));
    }

    @Test
    public void noticeOnceAfterUpdate() throws Exception {
        backend("latest_version", 22, "update_message", "새 버전", "notice_id", "n1", "notice_message", "공지");
        IntroActivity intro = launch(true);
        // An optional update can be declined, and the notice follows.
        assertEquals("새 버전", answer(intro, CANCEL));
        assertEquals("공지", answer(intro, OK));
        String url = handedOff(intro);
        // Without a url in the reply, the intro hands off to a default main page ending in
        // /app/main?from=app.
        assertTrue(url, url.endsWith("/app/main?from=app"));
        intro = launch(true);
        assertEquals("새 버전", answer(intro, CANCEL));
        // On the next launch the update prompt still appears but notice n1 is not repeated, and
        // the hand-off goes to the same URL.
        assertNull(answer(intro, OK));
        assertEquals(url, handedOff(intro));
    }
}

/*
 * Feeds Firebase data messages to the app's messaging service and checks the notifications, pop-up
 * screens and token registration they lead to. Messages are built from key and value pairs and
 * delivered on a separate thread. Pictures come from a local MockWebServer that answers with the
 * app's own notification icon or with 404. Notification ids come from the id field, and later
 * messages can cancel earlier ones or close a matching pop-up. Each PushPopUpDialogActivity is
 * built from the intent the service started, so its dialog can be driven like a user would.
 */
package com.tortalor.tortalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;
import com.tortalor.tortalor.activity.IntroActivity;
import com.tortalor.tortalor.fcm.TortalorFirebaseMessagingService;
import com.tortalor.tortalor.screen.activity.PushPopUpDialogActivity;
import com.tortalor.tortalor.screen.activity.TortalorWebViewActivity;

import dialog.ImageDialogFragment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private TortalorFirebaseMessagingService service;
    private NotificationManager notifications;
    private MockWebServer images;

    @Before
    public void setUp() throws Exception {
        // The service is created once per test, and its onMessageReceived is called directly.
        service = Robolectric.buildService(TortalorFirebaseMessagingService.class).create().get();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        images = new MockWebServer();
        // Each image request takes the next queued response, so picture must be called once for
        // every message that loads an image.
        images.start();
    }

    @After
    public void tearDown() throws Exception {
        images.shutdown();
    }

    /** Delivers a data message on a background thread, as Firebase does, idling the main looper meanwhile. */
    private void deliver(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@gcm.googleapis.com");
        // data must hold keys and values in alternation, so its length is even.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        AtomicBoolean done = new AtomicBoolean();
        new Thread(() -> {
            service.onMessageReceived(message.build());
            done.set(true);
        }).start();
        // Waits for the service call to return, then idles the main looper so any work it posted
        // there has run before the asserts.
        TestSupport.waitUntil(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String picture(boolean found) throws Exception {
        // The icon file is read relative to the working directory the tests run from.
        images.enqueue(found ? new MockResponse().setBody(new Buffer().write(Files.readAllBytes(
                new File("src/main/res/drawable/ic_notification_large.png").toPath()))) : new MockResponse().setResponseCode(404));
        // The path only has to differ between the two cases; the server answers with whatever was
        // queued.
        return images.url(found ? "/picture.png" : "/missing.png").toString();
    }

    @Test
    public void textMessageShowsNotificationOpeningTheApp() {
        deliver("id", "7", "title", "제목", "summary", "요약", "message", "본문");
        Notification notification = shadowOf(notifications).getNotification(7);
        // Notifications go to the tortalor-android channel and carry the title, the summary and
        // the message as big text.
        assertEquals("tortalor-android", notification.getChannelId());
        assertEquals("제목", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("요약", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals("본문", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // With no action_url, a tap opens the intro screen.
        assertEquals(IntroActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        deliver("id", "8", "title", "t", "message", "m", "action_url", "http://localhost/event");
        Intent opens = shadowOf(shadowOf(notifications).getNotification(8).contentIntent).getSavedIntent();
        // With an action_url, a tap opens the web view on that URL.
        assertEquals(TortalorWebViewActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("http://localhost/event", opens.getBundleExtra(TortalorWebViewActivity.EXTRA_DATA_BUNDLE)
                .getString(TortalorWebViewActivity.EXTRA_URL));
    }

    @Test
    public void idIsZeroWhenMissingOrNotANumber() {
        deliver("title", "a", "message", "m");
        // A missing id falls back to 0.
        assertEquals("a", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        deliver("id", "x1", "title", "b", "message", "m");
        assertEquals(1, shadowOf(notifications).size());
        // A non-numeric id also becomes 0, so it replaces the previous notification instead of
        // adding one.
        assertEquals("b", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pictureMessageShowsBigPictureOrNothing() throws Exception {
        deliver("id", "3", "title", "t", "message", "m", "picture_url", picture(true));
        assertEquals(Notification.BigPictureStyle.class.getName(),
                shadowOf(notifications).getNotification(3).extras.getString(Notification.EXTRA_TEMPLATE));
        deliver("id", "4", "title", "t", "message", "m", "picture_url", picture(false));
        // When the picture download fails, no notification is shown at all.
        assertNull(shadowOf(notifications).getNotification(4));

        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Reporting the app's process as cached makes it count as in the background.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(background));
        deliver("id", "5", "title", "t", "message", "m", "picture_url", picture(true), "dialog_option", "Y");
        // In the background, a dialog_option Y message still becomes a big-picture notification
        // instead of a pop-up.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Notification.BigPictureStyle.class.getName(),
                shadowOf(notifications).getNotification(5).extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void messageWithoutDataIsOnlyLogged() {
        deliver();
        // An empty message posts nothing and starts nothing.
        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private ActivityController<PushPopUpDialogActivity> popup(String id) throws Exception {
        // In these tests the process is not marked as cached, so a picture message with
        // dialog_option Y starts the pop-up screen. The pop-up is then built with that intent and
        // set up.
        deliver("id", id, "title", "t", "message", "m", "picture_url", picture(true), "dialog_option", "Y",
                "action_url", "http://localhost/event");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PushPopUpDialogActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PushPopUpDialogActivity.class, intent).setup();
    }

    private static ImageDialogFragment dialogOf(PushPopUpDialogActivity activity) {
        // The pop-up's image dialog is the first fragment of its manager.
        return (ImageDialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void popupShowsImageOpensLinkAndClosesOnOk() throws Exception {
        PushPopUpDialogActivity activity = popup("5").get();
        // Showing the pop-up posts no notification.
        assertEquals(0, shadowOf(notifications).size());
        ImageView image = dialogOf(activity).getDialog().findViewById(R.id.imageDialogFragment_ImageView);
        // The image loads asynchronously, so the test waits for it before clicking.
        TestSupport.waitUntil(() -> image.getDrawable() != null);
        // Tapping the image opens the web view on the action URL and closes the pop-up.
        image.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://localhost/event", opened.getBundleExtra(TortalorWebViewActivity.EXTRA_DATA_BUNDLE)
                .getString(TortalorWebViewActivity.EXTRA_URL));
        assertTrue(activity.isFinishing());

        PushPopUpDialogActivity second = popup("6").get();
        // The negative button closes the pop-up as well.
        dialogOf(second).getDialog().findViewById(R.id.dialogNegativeButton).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void cancelRemovesNotificationsAndClosesThatPopup() throws Exception {
        PushPopUpDialogActivity same = popup("9").get();
        PushPopUpDialogActivity other = popup("10").get();
        deliver("id", "1", "title", "t", "message", "m");
        deliver("id", "2", "title", "t", "message", "m");
        // cancel_option Y removes only the notification with that id.
        deliver("id", "1", "cancel_option", "Y");
        assertNull(shadowOf(notifications).getNotification(1));
        assertNotNull(shadowOf(notifications).getNotification(2));
        // cancel_option A removes every notification and finishes the pop-up opened for id 9,
        // leaving the one for id 10 open.
        deliver("id", "9", "cancel_option", "A");
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(same.isFinishing());
        assertFalse(other.isFinishing());
    }

    @Test
    public void newTokenIsRegisteredWithTheBackend() throws Exception {
        BackendStandIn backend = TestSupport.startBackend();
        try {
            service.onNewToken("token-1");
            // The token is expected among the push keys BackendStandIn has received.
            TestSupport.waitUntil(() -> backend.pushKeys.containsValue("token-1"));
        } finally {
            backend.stop();
        }
    }
}

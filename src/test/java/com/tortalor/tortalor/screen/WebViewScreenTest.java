/*
 * Tests the screen's own behaviour: the first load, the user agent, the secure window flag, the
 * offline reload view, the SSL error prompt, JavaScript alert and confirm dialogs, popup windows
 * and the back key. The static helpers open, idle, logs and dialog are shared with
 * WebViewBridgeTest and WebViewRoutingTest. Each test gets a new screen opened at START, together
 * with the chrome client it set on its web view.
 */
package com.tortalor.tortalor.screen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tortalor.tortalor.R;
import com.tortalor.tortalor.TestSupport;
import com.tortalor.tortalor.screen.activity.TortalorWebViewActivity;

import dialog.MessageDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WebViewScreenTest {

    /**
     * This is the URL the screen is opened with. screen() checks it is the first page loaded, and
     * offlineReload checks that reload returns to it.
     */
    static final String START = "http://localhost:18080/app/main?from=app";
    ActivityController<TortalorWebViewActivity> controller;
    TortalorWebViewActivity activity;
    WebView web;
    WebChromeClient chrome;

    /** The web view screen, opened with the intent IntroActivity sends. */
    static ActivityController<TortalorWebViewActivity> open() {
        ActivityController<TortalorWebViewActivity> c = TestSupport.openWebView(START);
        // Idling runs the work posted while the screen was created, such as the first load, before
        // tests read its state.
        idle();
        return c;
    }

    static void idle() {
        // Runs the main looper's tasks that are due now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** The shown MessageDialogFragment's dialog, after checking its message. */
    static Dialog dialog(TortalorWebViewActivity activity, String message) {
        idle();
        List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        // The most recently added fragment is taken to be the dialog. Any other fragment type
        // fails the cast.
        Dialog d = ((MessageDialogFragment) all.get(all.size() - 1)).getDialog();
        assertEquals(message, ((TextView) d.findViewById(R.id.dialogMessage)).getText().toString());
        return d;
    }

    @Before
    public void setUp() {
        controller = open();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
        chrome = shadowOf(web).getWebChromeClient();
    }

    @Test
    public void screen() {
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" TortalorAppAndroidGoogle"));
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertTrue(logs("AppIndex").get(0).startsWith("start "));
        controller.pause().stop();
        // AppIndex logs "start" when the screen opens and "end" once it is stopped.
        assertTrue(logs("AppIndex").get(1).startsWith("end "));
    }

    @Test
    public void offlineReload() {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://x.test/a");
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The page finishes with no active network, which brings up the loading view with its
        // reload control.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://x.test/a");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
        activity.findViewById(R.id.reload_view).performClick();
        // Reload goes back to START, not to the page that failed.
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void sslErrorPrompt() {
        List<String> answers = new ArrayList<>();
        // The handler records which answer the screen gives to the SSL error.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, START));
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("이 사이트의 보안 인증서는 신뢰하는 보안 인증서가 아닙니다.", shadowOf(prompt).getMessage().toString());
        // Only cancelling is offered: the continue button is hidden.
        assertEquals(View.GONE, prompt.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("cancel"), answers);
    }

    @Test
    public void alertAndConfirm() {
        List<Boolean> results = new ArrayList<>();
        chrome.onJsAlert(web, START, "알림 내용", new JsResult(r -> results.add(r.getResult())));
        // In these dialogs dialogNegativeButton confirms. The results list shows both clicks gave
        // true.
        dialog(activity, "알림 내용").findViewById(R.id.dialogNegativeButton).performClick();
        chrome.onJsConfirm(web, START, "진행할까요?", new JsResult(r -> results.add(r.getResult())));
        dialog(activity, "진행할까요?").findViewById(R.id.dialogNegativeButton).performClick();
        JsResult no = new JsResult(r -> results.add(r.getResult()));
        chrome.onJsConfirm(web, START, "취소할까요?", no);
        // dialogPositiveButton cancels the confirm. The cancel is read through the shadow of
        // JsResult, and results stays at two entries.
        dialog(activity, "취소할까요?").findViewById(R.id.dialogPositiveButton).performClick();
        assertEquals(Arrays.asList(true, true), results);
        assertTrue(((ShadowJsResult) Shadow.extract(no)).wasCancelled());
    }

    /** The user pressing the back key. */
    void back() {
        // This sends a full key press, down then up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    WebView openWindow() {
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // The screen places its new WebView in the transport carried by the message and returns
        // true once the window exists.
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        return transport.getWebView();
    }

    @Test
    public void windows() {
        ViewGroup box = activity.findViewById(R.id.multi_webview_container);
        WebView popup = openWindow();
        assertSame(popup, box.getChildAt(0));
        shadowOf(popup).pushEntryToHistory("https://x.test/1");
        shadowOf(popup).pushEntryToHistory("https://x.test/2");
        back();
        // The popup has history to go back through, so the first back acts on the popup rather
        // than on the main view.
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        back();
        // The second back closes the popup and removes it from the container.
        assertEquals(0, box.getChildCount());
        chrome.onCloseWindow(openWindow());
        // onCloseWindow likewise removes the popup it is given.
        assertEquals(0, box.getChildCount());
    }

    @Test
    public void backKey() {
        for (String url : Arrays.asList("https://x.test/a", "https://x.test/b", "https://x.test/c")) {
            shadowOf(web).pushEntryToHistory(url);
        }
        back();
        // With history, one back press makes one goBack call.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).pushEntryToHistory("https://dongbufire.test/pay");
        back();
        // On that host's page, one back press makes two goBack calls, bringing the count from 1 to
        // 3.
        assertEquals(3, shadowOf(web).getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());
        back();
        // The third press shows the exit toast instead of leaving.
        assertEquals(activity.getString(R.string.back_press_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backTwiceLeaves() {
        // The second press in a row exits the process, and Runtime exit checks the exitVM
        // permission. Throwing there turns the exit into an exception the test can catch.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
                if (perm.getName().startsWith("exitVM")) {
                    throw new SecurityException("exit");
                }
            }
        };
        back();
        System.setSecurityManager(noExit);
        try {
            back();
            // Reached only if the second back returns without trying to exit.
            fail();
        } catch (SecurityException e) {
            // finish() was called before the exit attempt.
            assertTrue(activity.isFinishing());
        } finally {
            // The security manager is cleared in finally so later tests and the runner can exit
            // normally.
            System.setSecurityManager(null);
        }
    }
}

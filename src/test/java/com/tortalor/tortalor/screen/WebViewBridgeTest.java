/*
 * Tests the JavaScript interfaces that the web view screen registers by calling their methods
 * through reflection, as the page's script would. It then checks what follows: started intents,
 * dialogs, toasts, log lines, loaded URLs and posts to the backend. setUp opens a fresh screen
 * through WebViewScreenTest.open. returnFrom imitates a return from an outside app: it stops the
 * screen and sends a deep link to WebStartActivity. Calling controller.restart().resume() then
 * makes the screen act on the stored result. The main looper is idled after every bridge call, so
 * the work a call posts has run before the test asserts anything.
 */
package com.tortalor.tortalor.screen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import com.tortalor.tortalor.R;
import com.tortalor.tortalor.TestSupport;
import com.tortalor.tortalor.screen.activity.TortalorWebViewActivity;
import com.tortalor.tortalor.screen.activity.WebStartActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {

    ActivityController<TortalorWebViewActivity> controller;
    TortalorWebViewActivity activity;
    WebView web;

    @Before
    public void setUp() {
        controller = WebViewScreenTest.open();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
    }

    /** Calls a bridge method as the page's script does, through the object registered under the name. */
    Object call(String bridge, String method, Object... args) throws Exception {
        // getJavascriptInterface answers the object that was added with addJavascriptInterface
        // under that name. Overloads are not told apart: the first method getMethods lists with a
        // matching name is the one invoked.
        Object target = shadowOf(web).getJavascriptInterface(bridge);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // The interface object's class need not be public, and reflection refuses to
                // invoke even a public method of a non-public class unless access is forced.
                m.setAccessible(true);
                Object answer = m.invoke(target, args);
                // Dialogs, loads and startActivity calls that the bridge posts to the main thread
                // only happen once the looper idles.
                WebViewScreenTest.idle();
                return answer;
            }
        }
        // Reached only when the interface has no method of that name.
        throw new AssertionError(method);
    }

    String opened() {
        // getNextStartedActivity removes the intent from the queue, so each call checks one
        // launch. When nothing was started it answers null, and getDataString then throws.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // This makes the screen's checks for an installed package find it.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void appBridge() throws Exception {
        call("TortalorAndroid", "showBrowser", "https://x.test/notice");
        assertEquals("https://x.test/notice", opened());
        // In Robolectric the device id comes back as an empty string.
        assertEquals("", call("TortalorAndroid", "getImei"));
        BackendStandIn backend = TestSupport.startBackend();
        try {
            call("TortalorAndroid", "getOneStorePurchaseData", "{\"product\":\"coin_100\"}");
            // The purchase is posted off the main thread, so the test polls the backend's list
            // until an entry arrives.
            TestSupport.waitUntil(() -> !backend.oneStorePurchases.isEmpty());
            JSONObject sent = backend.oneStorePurchases.get(0);
            assertEquals("coin_100", sent.getString("product"));
            // These are the fallback values the bridge sends when no installer or advertising id
            // can be read. For sim, only the key's presence is asserted.
            assertEquals("UNKNOWN_INSTALLER", sent.getString("installer"));
            assertEquals("UNKNOWN_ADID", sent.getString("googleAdId"));
            assertTrue(sent.has("sim"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails, so a later
            // startBackend can bind it again.
            backend.stop();
        }
    }

    @Test
    public void oneStorePurchase() throws Exception {
        // purchaseCoin logs a warning under the activity's tag with the query it builds. The
        // product name is percent-encoded from UTF-8, with the space as %20. Neither the user id
        // nor the callback script appears in that query.
        call("TortalorOneStore", "purchaseCoin", "coin_100", "코인 100", "user1", "javascript:done();");
        LogItem item = ShadowLog.getLogsForTag("screen.activity.TortalorWebViewActivity").get(0);
        assertEquals(Log.WARN, item.type);
        assertEquals("?appid=tortalor&product_id=coin_100&product_name=%EC%BD%94%EC%9D%B8%20100", item.msg);
    }

    @Test
    public void ispApp() throws Exception {
        call("KCPPayApp", "launchMISP", "ispmobile://TID=1");
        // With the package missing, the user is sent to the store page for the package id shown,
        // which is not the package installed below.
        assertEquals("market://details?id=kvp.jjy.MispAndroid320", opened());
        install("kvp.jjy.MispAndroid");
        call("KCPPayApp", "launchMISP", "ispmobile://TID=1");
        // Once the package is installed, the ispmobile link itself is opened.
        assertEquals("ispmobile://TID=1", opened());
    }

    void paypin(int button) throws Exception {
        // The paypin app is not installed here, so getPaypinInfo shows the install prompt. The
        // helper checks the prompt's message and clicks the given button.
        call("KCPPayPinInfo", "getPaypinInfo", "paypin://pay?x=1");
        WebViewScreenTest.dialog(activity, "PayPin 어플리케이션이 설치되어 있지 않습니다. \n설치를 눌러 진행 해 주십시요.\n"
                + "취소를 누르면 결제가 취소 됩니다.").findViewById(button).performClick();
    }

    @Test
    public void paypin() throws Exception {
        paypin(R.id.dialogPositiveButton);
        // In this prompt the positive button cancels the payment: a toast appears and nothing is
        // started.
        assertEquals("결제를 취소 하셨습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        paypin(R.id.dialogNegativeButton);
        // The negative button installs. While no activity handles market: links, the tstore link
        // is opened.
        assertEquals("tstore://PRODUCT_VIEW/0000284061/0", opened());
        ComponentName store = new ComponentName("com.android.vending", "Store");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
        // With checking on, an intent must resolve to a registered activity before it can start,
        // so the market link is chosen only because the filter above matches it.
        shadowOf(activity.getApplication()).checkActivities(true);
        paypin(R.id.dialogNegativeButton);
        assertTrue(opened().startsWith("market://details?id=com.skp.android.paypin&"));
        // Checking is turned off again because no activity is registered for the paypin: link that
        // is started below.
        shadowOf(activity.getApplication()).checkActivities(false);
        install("com.skp.android.paypin");
        call("KCPPayPinInfo", "getPaypinInfo", "paypin://pay?x=1");
        assertEquals("paypin://pay?x=1", opened());
    }

    void returnFrom(String link) {
        controller.pause().stop();
        // The pause and stop imitate the screen going to the background while the outside app
        // runs. WebStartActivity gets the link as a VIEW intent, as the system would deliver it.
        Robolectric.buildActivity(WebStartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    }

    @Test
    public void payPinConfirm() throws Exception {
        assertEquals("false", call("KCPPayPinRet", "getConfirm"));
        returnFrom("tortalor://paypin?result=ok");
        // A paypin result link makes getConfirm answer "true" exactly once. The next read is
        // "false" again, so the read consumes the flag.
        assertEquals("true", call("KCPPayPinRet", "getConfirm"));
        assertEquals("false", call("KCPPayPinRet", "getConfirm"));
    }

    @Test
    public void ispReturn() throws Exception {
        returnFrom("tortalor://isp?isp_res_cd=0000&a=777");
        controller.restart().resume();
        // isp_res_cd 0000 leads to URL_LDS with result=OK, and the other query parameters (a=777)
        // are carried along.
        assertEquals(TortalorWebViewActivity.URL_LDS + "?result=OK&a=777", shadowOf(web).getLastLoadedUrl());
        call("KCPPayApp", "launchMISP", "ispmobile://TID=1");
        returnFrom("tortalor://isp?approval_key=KEY0000");
        controller.restart().resume();
        // After launchMISP, approval_key KEY0000 loads the payment page with approval_key=KEY, so
        // the trailing four characters are dropped.
        assertEquals("https://devpggw.kcp.co.kr:8100/app.do?ActionResult=app&AppUrl=paysample&approval_key=KEY", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void ispResultCodes() throws Exception {
        String[][] cases = {{"KEY3001", "ISP 결제 사용자 취소"}, {"KEY9999", "ISP 결제 기타 오류"}, {"", "ISP 결제 오류"}};
        for (String[] c : cases) {
            call("KCPPayApp", "launchMISP", "ispmobile://TID=1");
            returnFrom("tortalor://isp?approval_key=" + c[0]);
            controller.restart().resume();
            assertTrue(activity.isFinishing());
            // On these keys the screen finishes and puts the message in the ActivityResult extra
            // of its result intent.
            assertEquals(c[1], shadowOf(activity).getResultIntent().getStringExtra("ActivityResult"));
            // The screen has finished, so each case needs a newly opened one.
            setUp();
        }
    }

    @Test
    // instrumented, the screen's System.currentTimeMillis() reads Robolectric's clock, set here to an afternoon
    @Config(instrumentedPackages = "com.tortalor.tortalor.screen.activity")
    public void analytics() throws Exception {
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2030, 0, 2, 17, 29, 5).getTimeInMillis());
        call("GoogleAnalytics", "appJoinEvent", "user1");
        call("GoogleAnalytics", "appPurchaseEvent", "user1", "kcp", "1000");
        List<LogItem> logged = ShadowLog.getLogsForTag("EventLoggingWebBridge");
        // The pattern accepts any seconds value within the first ten seconds of the minute set
        // above.
        String date = " DATE: 2030-01-02 17:29:0\\d";
        assertTrue(logged.get(0).msg.matches("\\[:: Called appJoinEvent ::] - ID: user1" + date));
        assertTrue(logged.get(1).msg.matches("\\[:: Called appPurchaseEvent ::] - ID: user1" + date + " PG: kcp ACCOUNT: 1000"));
        // Only the purchase event's level is checked, and it is WARN.
        assertEquals(Log.WARN, logged.get(1).type);
        controller.pause().resume();
        // ScreenTracker logs one entry per resume: one from the setup in setUp and one from the
        // resume above.
        assertEquals(Arrays.asList("WebView", "WebView"), WebViewScreenTest.logs("ScreenTracker"));
    }
}

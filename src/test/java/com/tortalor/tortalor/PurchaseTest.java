/*
 * Runs Google in-app purchases from the web page's JavaScript call through to the receipt check on
 * BackendStandIn. PlayStoreStandIn takes the place of the billing client. It records each purchase
 * flow and reports purchases to the store's listener. Each test then watches which URL the web
 * view loads, what receipts the backend received and which toast appears. The real billing client
 * is put back after each test.
 */
package com.tortalor.tortalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.tortalor.tortalor.iap.Caller;
import com.tortalor.tortalor.iap.ErrorType;
import com.tortalor.tortalor.iap.InAppPurchaseGoogleStore;
import com.tortalor.tortalor.screen.activity.TortalorWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.disposables.CompositeDisposable;

import java.lang.reflect.Field;

import standin.BackendStandIn;
import standin.PlayStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Lenient JSON as a page would send it: buyer, product, order number and the three pages to
     * show on failure, pending and loading.
     */
    private static final String REQUEST = "{user_idx: 42, user_id: 'kim', productId: 'COIN_100', o_ordernum: 'order-1',"
            + " id_prod: 'p7', fail_url: 'http://localhost/fail', pending_url: 'http://localhost/pending',"
            + " loading_url: 'http://localhost/loading'}";

    private BackendStandIn backend;
    private ActivityController<TortalorWebViewActivity> controller;
    private WebView webView;
    private TortalorWebViewActivity.AppInterface page;
    private PlayStoreStandIn playStore;
    private Object realClient;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        controller = TestSupport.openWebView("http://localhost/start");
        webView = controller.get().findViewById(R.id.webview);
        page = (TortalorWebViewActivity.AppInterface) shadowOf(webView).getJavascriptInterface("TortalorAndroid");
        // The purchase store is a static on the application, so it outlives single tests and must
        // be reset here.
        InAppPurchaseGoogleStore store = (InAppPurchaseGoogleStore) TortalorApplication.inAppPurchase;
        // drops the purchase queries that resumed screens, this one too, left waiting to run after 3 s
        Field bag = InAppPurchaseGoogleStore.class.getDeclaredField("disposeBag");
        bag.setAccessible(true);
        ((CompositeDisposable) bag.get(store)).clear();
        // Every purchase update goes to the store's listener tagged Caller.store. Prices are in
        // micro-units: coin_100 costs 1_200_000_000, that is 1200, and coin_999 costs
        // 9_000_000_000, that is 9000.
        playStore = new PlayStoreStandIn((result, purchases) -> store.purchaseStateListener(result, purchases, Caller.store))
                .sell("coin_100", 1_200_000_000L).sell("coin_999", 9_000_000_000L);
    }

    /**
     * Swaps the store's private billingClient field and returns the client it replaced, so
     * tearDown can put the real one back.
     */
    private Object useClient(Object billingClient) throws Exception {
        Field client = InAppPurchaseGoogleStore.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        Object previous = client.get(TortalorApplication.inAppPurchase);
        client.set(TortalorApplication.inAppPurchase, billingClient);
        return previous;
    }

    private void usePlayStore() throws Exception {
        realClient = useClient(playStore);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        // Only tests that called usePlayStore replaced the client.
        if (realClient != null) {
            useClient(realClient);
        }
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void withoutPlayStoreNothingIsPaid() {
        // With the real billing client under the runner no product can be found, so exactly one
        // productNotFound toast appears and the page stays where it was.
        page.clickGoogleInAppPurchase(REQUEST);
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(ErrorType.productNotFound.msg, ShadowToast.getTextOfLatestToast());
        assertEquals("http://localhost/start", loaded());
    }

    @Test
    public void paidPurchaseIsValidatedConsumedAndShown() throws Exception {
        usePlayStore();
        page.clickGoogleInAppPurchase(REQUEST);
        // The product id COIN_100 is lowercased, and the price 1_200_000_000 becomes 1200. The
        // flow is tagged with user_idx@price@id_prod plus the order number.
        assertArrayEquals(new String[]{"coin_100", "42@1200@p7", "order-1"}, playStore.flows.get(0));
        playStore.purchase(PlayStoreStandIn.PURCHASED);
        // The loading page appears at once, before the receipt round trip finishes.
        assertEquals("http://localhost/loading", loaded());
        // Success is shown on a page from the backend host, not from one of the request's URLs.
        TestSupport.waitUntil(() -> "http://localhost:18080/app/purchase/success".equals(loaded()));
        assertEquals("order-1", backend.receipts.get(0).get("o_ordernum"));
        assertEquals("1200", backend.receipts.get(0).get("amount"));
        assertEquals("p7", backend.receipts.get(0).get("id_prod"));
        // The purchase was consumed, so PlayStoreStandIn no longer lists it as owned.
        assertTrue(playStore.queryPurchases("inapp").getPurchasesList().isEmpty());
    }

    @Test
    public void invalidReceiptIsReportedAndQueriedAgainOnResume() throws Exception {
        usePlayStore();
        page.clickGoogleInAppPurchase(REQUEST.replace("COIN_100", "coin_999"));
        playStore.purchase(PlayStoreStandIn.PURCHASED);
        // The backend rejects this receipt, so the user sees receiptInvalid and the backend's own
        // fail page.
        TestSupport.waitUntil(() -> "http://localhost:18080/app/purchase/fail".equals(loaded()));
        assertEquals(ErrorType.receiptInvalid.msg, ShadowToast.getTextOfLatestToast());
        // The purchase is still owned, so pausing and resuming the screen queries it again and
        // sends a second receipt.
        controller.pause().resume();
        TestSupport.waitUntil(() -> backend.receipts.size() == 2);
    }

    @Test
    public void refundedBeforeConsumeFailsWithFailUrl() throws Exception {
        usePlayStore();
        page.clickGoogleInAppPurchase(REQUEST);
        com.android.billingclient.api.Purchase purchase = playStore.purchase(PlayStoreStandIn.PURCHASED);
        // Waits until the receipt has reached the backend, so the refund lands between validation
        // and consumption.
        while (backend.receipts.isEmpty()) {
            Thread.sleep(10);
        }
        playStore.refund(purchase);
        // A purchase gone before consumption ends on the request's own fail_url with the unknown
        // error.
        TestSupport.waitUntil(() -> "http://localhost/fail".equals(loaded()));
        assertEquals(ErrorType.unknown.msg, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pendingPurchaseShowsPendingUrl() throws Exception {
        usePlayStore();
        page.clickGoogleInAppPurchase(REQUEST);
        playStore.purchase(PlayStoreStandIn.PENDING);
        TestSupport.waitUntil(() -> "http://localhost/pending".equals(loaded()));
        // A pending purchase is never sent for validation.
        assertTrue(backend.receipts.isEmpty());
    }

    @Test
    public void pausedScreenOrMalformedRequestStartsNothing() throws Exception {
        usePlayStore();
        controller.pause();
        // A click while the screen is paused starts no flow.
        page.clickGoogleInAppPurchase(REQUEST);
        controller.resume();
        // user_idx must be a number. A text value makes the request unreadable, and only the
        // unknown error toast is shown.
        page.clickGoogleInAppPurchase("{user_idx: 'x'}");
        assertTrue(playStore.flows.isEmpty());
        assertEquals(ErrorType.unknown.msg, ShadowToast.getTextOfLatestToast());
    }
}

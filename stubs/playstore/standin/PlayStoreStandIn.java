package standin;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play Store behind the billing library: a BillingClient that sells the
 * products it is given (id and price) and consumes what it sold. It answers unpaid: a billing flow
 * only records what was asked, and nothing is bought until a test's own call to purchase(), which
 * hands the purchase to the app the way the library does, through its PurchasesUpdatedListener.
 * Only tests put it in place of the real client.
 */
public class PlayStoreStandIn extends BillingClient {

    /** Purchase states as the Play Store writes them in a purchase's JSON. */
    public static final int PURCHASED = 0;
    public static final int PENDING = 4;

    private final PurchasesUpdatedListener listener;
    private final Map<String, Long> prices = new LinkedHashMap<>();
    private final Map<String, Purchase> owned = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The billing flows launched, in order: the product, the account id and the profile id. */
    public final List<String[]> flows = Collections.synchronizedList(new ArrayList<>());
    private int orders = 0;

    public PlayStoreStandIn(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public PlayStoreStandIn sell(String productId, long priceAmountMicros) {
        prices.put(productId, priceAmountMicros);
        return this;
    }

    /** The buyer completes the last billing flow: the store keeps the purchase and hands it to the app. */
    public Purchase purchase(int state) throws Exception {
        String[] flow = flows.get(flows.size() - 1);
        int order = ++orders;
        JSONObject json = new JSONObject()
                .put("orderId", "GPA.0000-" + order)
                .put("packageName", "com.tortalor.tortalor")
                .put("productId", flow[0])
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", state)
                .put("purchaseToken", "token-" + order)
                .put("quantity", 1)
                .put("acknowledged", false)
                .put("obfuscatedAccountId", flow[1])
                .put("obfuscatedProfileId", flow[2]);
        Purchase purchase = new Purchase(json.toString(), "");
        owned.put(purchase.getPurchaseToken(), purchase);
        listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        return purchase;
    }

    /** The store takes a purchase back before the app consumed it. */
    public void refund(Purchase purchase) {
        owned.remove(purchase.getPurchaseToken());
    }


    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String productId : params.getSkusList()) {
                if (prices.containsKey(productId)) {
                    details.add(new SkuDetails(new JSONObject().put("productId", productId).put("type", params.getSkuType())
                            .put("price", "₩" + prices.get(productId) / 1_000_000).put("price_amount_micros", prices.get(productId))
                            .put("price_currency_code", "KRW").put("title", productId).put("description", productId).toString()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // the library keeps the account and profile ids behind obfuscated getters
        flows.add(new String[]{params.zzj().get(0).getSku(), params.zzf(), params.zzg()});
        return result(BillingResponseCode.OK);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean sold = owned.remove(params.getPurchaseToken()) != null;
        listener.onConsumeResponse(result(sold ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.getPurchaseToken());
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(owned.values()));
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>(owned.values()));
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    @Override
    public void endConnection() {
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED));
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                  PriceChangeConfirmationListener listener) {
        listener.onPriceChangeConfirmationResult(result(BillingResponseCode.FEATURE_NOT_SUPPORTED));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<>());
    }
}

/*
 * Connects Google Play Billing to the app's web pages. onClickPurchase looks up the product and
 * opens the Play purchase sheet. Purchases arrive either from the billing listener or from
 * queryPurchased on resume, and pass through purchaseStateListener into handlePurchase. There each
 * bought item is POSTed to the backend at apiUrl, consumed only if the backend accepts it, and
 * reported to the PurchasedResultListener with the URL to show next. Work runs through the single
 * INSTANCE, and the page URLs and flags are static and shared, so getInstance must run before
 * create and create before any purchase.
 */
package com.tortalor.tortalor.iap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;

import io.reactivex.Single;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.tortalor.tortalor.TortalorApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class InAppPurchaseGoogleStore implements InAppPurchase<Purchase, SkuDetails, BillingResult>, BillingClientStateListener {

    public final static String TAG = InAppPurchaseGoogleStore.class.getSimpleName();

    /**
     * Static so the static helpers emitFail and startGooglePurchase can reach the client, listener
     * and disposables; the instance itself keeps the Application, not an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile InAppPurchaseGoogleStore INSTANCE = null;

    /**
     * Target of the receipt POST in validationPurchase; set once by the constructor.
     */
    private String apiUrl = "";


    private final static String PrefName = "InAppPurchase";
    private final static String KeyPurchase = "isFirstPurchase";

    /**
     * Created and connected in the constructor, reconnected by reconnectAppStore and
     * onBillingServiceDisconnected, and ended by terminate.
     */
    private BillingClient billingClient;
    /**
     * Set by create and cleared by terminate; every result path calls it without a null check, so
     * it must be set whenever purchases can arrive.
     */
    private PurchasedResultListener resultListener;

    private Application app;
    /**
     * Collects the purchase-flow and resume subscriptions so terminate can cancel them together.
     */
    private CompositeDisposable disposeBag = new CompositeDisposable();

    /**
     * The three URLs are copied from the latest request by initDefaultUrl: failUrl for validation
     * errors and unknown failures, loadingUrl before handling a batch, pendingUrl for pending
     * purchases.
     */
    private static String failUrl = "";
    private static String loadingUrl = "";
    private static String pendingUrl = "";
    /**
     * True from resume until pause and false at start, so onClickPurchase drops every request made
     * before the first resume.
     */
    private static boolean isTopActivity = false;
    /**
     * Cleared while a bought item is being validated and consumed and set back on every outcome;
     * while it is false, resume skips its delayed queryPurchased.
     */
    private static boolean queryOnResume = true;

    @Override
    public void create(PurchasedResultListener listener) {
        Log.d(TAG, "결제 create");

        // Writes through INSTANCE, so getInstance must already have run; then makes sure the
        // billing client is connected.
        INSTANCE.resultListener = listener;
        INSTANCE.reconnectAppStore();
    }

    /**
     * Double-checked locking on a volatile field. apiUrl is the backend's base URL followed by the apiUrl
     * string resource.
     */
    public static InAppPurchaseGoogleStore getInstance(TortalorApplication app) {
        if (INSTANCE == null) {
            synchronized (InAppPurchaseGoogleStore.class) {
                if (INSTANCE == null) {
                    // The app argument is used only on the first call; later calls return the
                    // stored instance whatever app they pass.
                    INSTANCE = new InAppPurchaseGoogleStore(app, app.getBaseUrl() + app.getString(res.StringRes.apiUrl));
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Starts the billing connection at once; most methods act on INSTANCE rather than this, so the
     * object in use is the one getInstance stores.
     */
    public InAppPurchaseGoogleStore(Application app, String apiUrl) {
        this.app = app;
        this.apiUrl = apiUrl;
        initBillingClient(app);
    }

    private void initBillingClient(Application application) {
        Log.d(TAG, "initBillingClient: ");
        // Purchases finished in the Play sheet come back through this listener tagged
        // Caller.store; enablePendingPurchases lets PENDING states reach handlePurchase.
        billingClient = BillingClient.newBuilder(application)
                .setListener((billingResult, list) -> purchaseStateListener(billingResult, list, Caller.store))
                .enablePendingPurchases()
                .build();
        // The connection is asynchronous, so calls made right after construction may find the
        // client not yet ready.
        billingClient.startConnection(this);
    }

    private static void emitFail(ErrorType errorType, Caller caller, String url) {
        // One value, whether the caller is the store listener, fills both flags; failures found by
        // the resume query pass false for both.
        INSTANCE.resultListener.failureIAP(errorType, caller == Caller.store, caller == Caller.store, url);
    }

    private static void initDefaultUrl(@NonNull PurchaseRequestData receivedData) {
        failUrl = receivedData.failUrl;
        pendingUrl = receivedData.pendingUrl;
        loadingUrl = receivedData.loadingUrl;
    }

    /**
     * [앱 -> 구글 스토어] 결제 요청 시작
     */
    @Override
    public void onClickPurchase(AppCompatActivity activity, PurchaseRequestData receivedData) {

        Log.d(TAG, "onClickPurchase: start receivedData == " + receivedData);

        // Stored before the isTopActivity check, so the URLs are updated even when the request is
        // then dropped.
        initDefaultUrl(receivedData);

        if (!isTopActivity) {
            return;
        }

        startGooglePurchase(activity, receivedData);
    }

    private static void startGooglePurchase(AppCompatActivity activity, PurchaseRequestData receivedData) {

        // Looks up the SkuDetails for productId, then launches the purchase sheet with it; the
        // value emitted is only the launch response code, and the purchase result arrives later
        // through the billing listener.
        Disposable disposable = INSTANCE.getProductDetail(receivedData.productId)
                .retry(throwable -> {
                    // The predicate runs once per lookup error and returning false stops any
                    // retry, so the error is reported as productNotFound, then reaches the
                    // subscribe error handler without opening the sheet.
                    emitFail(ErrorType.productNotFound, Caller.store, "");
                    Log.d(TAG, "onClickPurchase: error getProductDetail receivedData == " + receivedData);
                    return false;
                })
                .flatMap(product -> INSTANCE.startBillingFlow(activity, product, receivedData))
                .subscribe(
                        responseCode -> Log.d(TAG, "onClickPurchase: finish startBillingFlow google UI. responseCode(" + responseCode + "), receivedData == " + receivedData),
                                throwable -> Log.d(TAG, "onClickPurchase: error startBillingFlow throwable == " + throwable.toString()));

        // Kept so terminate can cancel a lookup still in flight.
        INSTANCE.disposeBag.add(disposable);
    }

    public void reconnectAppStore() {
        // Connects only when not ready, so repeated resumes leave a live connection alone.
        if (!billingClient.isReady()) {
            Log.d(TAG, "reconnectAppStore: isReady 가 아니기 때문에 실행");
            billingClient.startConnection(this);
        }
    }

    @Override
    public void destroy() {
        Log.d(TAG, "결제 destroy");
    }

    @Override
    public void pause() {
        Log.d(TAG, "결제 pause");
        // Blocks onClickPurchase until the next resume.
        isTopActivity = false;
    }

    @Override
    public void resume() {
        Log.d(TAG, "결제 resume");

        isTopActivity = true;
        // Reconnects first so the delayed query usually finds a ready client.
        INSTANCE.reconnectAppStore();

        // 결제중 액티비티 kill 됐다가 resume 되었을때를 위한 로직
        Disposable disposable = Single.just("")
                .filter(str -> queryOnResume)
                .delay(3000, TimeUnit.MILLISECONDS)
                .subscribe(
                        s -> queryPurchased(Caller.resume),
                        e -> Log.d(TAG, "resume: error == " + e.toString())
                );

        // The queryOnResume filter is evaluated at subscription, before the 3000 ms delay, so a
        // validation started during the delay does not stop the query; the bag lets terminate
        // cancel a query still waiting.
        INSTANCE.disposeBag.add(disposable);
    }

    @Override
    public void terminate() {
        Log.d(TAG, "결제 terminate");
        INSTANCE.billingClient.endConnection();
        // Once disposed, the bag disposes every Disposable added later, so purchase flows and
        // resume queries started after terminate are cancelled as soon as they are added.
        INSTANCE.disposeBag.dispose();
        INSTANCE.resultListener = null;
        INSTANCE.app = null;
    }

    /**
     *
     * [구글 스토어 -> 앱] 결제 성공 시 각각의 트리거별 결제 명령
     */
    @Override
    public void queryPurchased(Caller caller) {
        Log.d(TAG, "queryPurchased: caller == " + caller.toString());
        // Returns the INAPP purchases the store still holds, including unconsumed ones, and sends
        // them down the same purchaseStateListener path as new purchases, tagged with the given
        // caller.
        INSTANCE.billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                (billingResult, purchases) -> {
                    INSTANCE.purchaseStateListener(billingResult, purchases, caller);
                }
        );
    }

    @Override
    public Single<Pair<Boolean, String>> validationPurchase(String requestJson) {
        // The blocking HTTP call runs on whichever thread subscribes, which handlePurchase sets to
        // the io scheduler; a new OkHttpClient is built for each call.
        return Single.fromCallable(() -> {

            String url = INSTANCE.apiUrl;
            OkHttpClient okHttpClient = new OkHttpClient();
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    requestJson);

            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .post(requestBody);

            Log.d(TAG, "validationPurchaseFromServer: request body == " + requestBody.toString() + ", request builder == " + builder.toString());

            Response response = okHttpClient.newCall(builder.build()).execute();

            Log.d(TAG, "validationPurchaseFromServer: response json " + response.toString());

            // Any response status is parsed the same way; a body that is not a JSON object, or
            // lacks is_valid or url, throws here and the Single fails instead of emitting.
            JSONObject jsonObject = new JSONObject(response.body().string());
            Log.d(TAG, "validationPurchaseFromServer: response json " + jsonObject);

            boolean isValid = jsonObject.getBoolean("is_valid");
            String receivedUrl = jsonObject.getString("url");
            // first says whether the backend accepts the receipt; second is the page URL, used as
            // the next page on success and as the failure page when invalid.
            return new Pair<>(isValid, receivedUrl);
        });
    }

    @Override
    public Single<SkuDetails> getProductDetail(String productId) {

        Log.d(TAG, "getProductDetail: call productId == " + productId);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setSkusList(new ArrayList<>(Arrays.asList(productId)))
                .setType(BillingClient.SkuType.INAPP);

        // querySkuDetailsAsync starts when the Single is subscribed, and its callback settles the
        // Single.
        return Single.create(emitter -> INSTANCE.billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {

            SkuDetails productDetail = null;
            try {
                // Matching is exact text equality with productId; a null list throws here and,
                // like no match, lands in the catch, and if several items matched the last would
                // win.
                for (SkuDetails item : skuDetailsList) {
                    if (item.getSku().equals(productId)) {
                        productDetail = item;
                    }
                }

                if (productDetail == null) {
                    throw new Exception();
                }

                emitter.onSuccess(productDetail);
            } catch (Exception e) {
                // The cause and billingResult are dropped; only this message reaches the retry
                // predicate.
                emitter.onError(new Throwable("결제 상품 조회 실패"));
            }
        }));
    }

    @Override
    public Single<Integer> startBillingFlow(Activity activity, SkuDetails skuDetails, PurchaseRequestData receivedData) {
        // Launches the sheet synchronously on the subscribing thread and returns whether the
        // launch itself succeeded.
        return Single.fromCallable(() -> {
            Log.d(TAG, "startBillingFlow: start \n=============== activity == " + activity + "\n=============== product == " + skuDetails + "\n=============== receivedData == " + receivedData);
            // The integer division truncates. For example, 1_200_000_000 gives 1200 and 1_500_000
            // gives 1.
            long costKRWPrice = skuDetails.getPriceAmountMicros() / 1_000_000;
            // Joins user index, whole price and product code with '@', e.g. 7, 1200 and A1 give
            // 7@1200@A1; wrapRequestData splits it back out of the purchase, and the order number
            // travels as the profile id.
            String accountId = receivedData.userIdx + "@" + "" + costKRWPrice + "@" + receivedData.idProd;
            Log.d(TAG, "startBillingFlow: \n=============== amount == " + costKRWPrice + ", accountId == " + accountId);
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(accountId)
                    .setObfuscatedProfileId(receivedData.orderNum)
                    .build();
            BillingResult billingResult = INSTANCE.billingClient.launchBillingFlow(activity, params);
            return billingResult.getResponseCode();
        });
    }

    @Override
    public Single<String> consume(Purchase purchase, String showUrl) {
        // Succeeds with showUrl, the backend's URL, only when the consume result is OK.
        return Single.create(emitter -> {

            Log.d(TAG, "consume: start purchase == " + purchase + ", nextUrl == " + showUrl);
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            INSTANCE.billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    emitter.onSuccess(showUrl);
                    Log.d(TAG, "consume: success purchase == " + purchase);
                } else {
                    emitter.onError(new Throwable("구글 결제 소비 요청 실패"));
                    Log.d(TAG, "consume: error purchase == " + purchase);
                }
            });
        });
    }

    @Override
    public void handlePurchase(Caller caller, Purchase purchase, int appResponseCode) throws JSONException {
        Log.d(TAG, "handlePurchase("+purchase.getOrderId()+"): caller(" + caller + ") appResponseCode == " + appResponseCode + ", purchase == " + purchase);
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED: {
                // Cleared before validating so the resume re-query is skipped while this purchase
                // is in flight; each outcome below sets it back.
                INSTANCE.queryOnResume = false;
                // wrapRequestData runs here synchronously, so its JSONException or an index error
                // surfaces to purchaseStateListener rather than into this chain.
                validationPurchase(wrapRequestData(purchase, appResponseCode))
                        .onErrorResumeNext(throwable -> {
                            emitFail(ErrorType.receiptInvalid, caller, failUrl);
                            INSTANCE.queryOnResume = true;
                            Log.d(TAG, "handlePurchase("+purchase.getOrderId()+"): validationPurchase error == " + throwable.toString());
                            return Single.never();
                        })
                        .filter(pair -> {
                            // An invalid receipt is reported with the backend's URL and filtered
                            // out, so the Maybe completes empty and neither consume nor successIAP
                            // follows.
                            if (!pair.first) {
                                emitFail(ErrorType.receiptInvalid, caller, pair.second);
                                INSTANCE.queryOnResume = true;
                            }
                            Log.d(TAG, "handlePurchase("+purchase.getOrderId()+"): validationPurchase isValid == " + pair.first + ", url == " + pair.second);
                            return pair.first;
                        })
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMapSingleElement(validPair -> consume(purchase, validPair.second))
                        .subscribe(
                                url -> {
                                    INSTANCE.resultListener.successIAP(url, caller);
                                    INSTANCE.queryOnResume = true;
                                },
                                throwable -> {
                                    // Reached only when consume fails, since earlier errors were
                                    // replaced by never(); reported as unknown with the stored
                                    // failUrl.
                                    Log.d(TAG, "handlePurchase("+purchase.getOrderId()+"): validationPurchase error 2 == " + throwable.toString());
                                    emitFail(ErrorType.unknown, caller, failUrl);
                                    INSTANCE.queryOnResume = true;
                                }
                        );
            }
            break;
            // Pending purchases are neither validated nor consumed; the listener gets the stored
            // pendingUrl, and any other state does nothing.
            case Purchase.PurchaseState.PENDING: {
                INSTANCE.resultListener.pendingIAP(pendingUrl, caller);
            }
            break;
        }
    }

    /**
     * Builds the body POSTed to the backend from the purchase's original JSON plus app data,
     * joining each key and quoted value with '='.
     */
    private String wrapRequestData(Purchase purchase, int appResponseCode) throws JSONException {
        Log.d(TAG, "wrapRequestData: appResponseCode == " + appResponseCode + ", purchase == " + purchase);
        // getString throws for a missing key and turns numbers and booleans, such as purchaseTime
        // and acknowledged, into text.
        JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
        // Limit 3 keeps any further '@' in the third part, e.g. 7@1200@A@B gives 7, 1200 and A@B;
        // an id with fewer than three parts throws ArrayIndexOutOfBoundsException when the parts
        // are read.
        String[] accIds = purchase.getAccountIdentifiers().getObfuscatedAccountId().split("@", 3);
        String oOrderNum = purchase.getAccountIdentifiers().getObfuscatedProfileId();

        Log.d(TAG, "wrapRequestData split result: idx == " + accIds[0] + ", idProd == " + accIds[1] + " amount == " + accIds[2]);

        return "{"
                + "\"orderId\"" + "=" + "\"" + jsonObject.getString("orderId") + "\""
                + ", \"packageName\"" + "=" + "\"" + jsonObject.getString("packageName") + "\""
                + ", \"productId\"" + "=" + "\"" + jsonObject.getString("productId") + "\""
                + ", \"purchaseTime\"" + "=" + "\"" + jsonObject.getString("purchaseTime") + "\""
                + ", \"purchaseState\"" + "=" + "\"" + jsonObject.getString("purchaseState") + "\""
                + ", \"purchaseToken\"" + "=" + "\"" + jsonObject.getString("purchaseToken") + "\""
                + ", \"quantity\"" + "=" + "\"" + jsonObject.getString("quantity") + "\""
                + ", \"acknowledged\"" + "=" + "\"" + jsonObject.getString("acknowledged") + "\""
                + ", \"appResponseCode\"" + "=" + "\"" + appResponseCode + "\""
                + ", \"appPurchaseState\"" + "=" + "\"" + purchase.getPurchaseState() + "\""
                + ", \"user_idx\"" + "=" + "\"" + accIds[0] + "\""
                + ", \"o_ordernum\"" + "=" + "\"" + oOrderNum + "\""
                + ", \"amount\"" + "=" + "\"" + accIds[1] + "\""
                + ", \"id_prod\"" + "=" + "\"" + accIds[2] + "\""
                + "}";
    }

    @Override
    public void purchaseStateListener(BillingResult billingResult, @Nullable List<Purchase> purchases, Caller caller) {
        try {
            Log.d(TAG, "purchaseStateListener: caller == " + caller + "\n=============== result == " + billingResult + "\n=============== purchases == " + purchases);
            // OK and ITEM_ALREADY_OWNED both handle the purchases given, USER_CANCELED does
            // nothing, and any other code is thrown and only logged, so the listener hears nothing
            // for it.
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    // Purchases that are already owned but not yet consumed are handled here as well.
                    if(purchases == null || purchases.isEmpty()) {
                        // With no purchases there is nothing to handle, so loadingIAP is not
                        // called either.
                        return;
                    }

                    // 결제 성공 로직
                    INSTANCE.resultListener.loadingIAP(loadingUrl, caller);
                    // loadingIAP fires once per batch; an exception from one purchase ends the
                    // loop, so later purchases in the list wait for the next query.
                    for (Purchase purchase : purchases) {
                        handlePurchase(caller, purchase, billingResult.getResponseCode());
                    }
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    // The user cancelled the purchase flow.
                    break;
                default:
                    throw new Exception("purchaseStateListener: error  BillingResponseCode == " + billingResult.getResponseCode() + ", dev message == " + billingResult.getDebugMessage());
            }
        } catch (Exception e) {
            // Errors from handlePurchase and from unexpected response codes end here as a log line
            // only.
            Log.d(TAG, "purchaseStateListener: catch error" + e.toString());
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // The setup result is only logged; readiness is checked again by reconnectAppStore on
        // create and resume.
        Log.d(TAG, "onBillingSetupFinished: billingResult == " + billingResult.toString());
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected: ");
        // Reconnects at once on every disconnect, with no delay or attempt limit.
        billingClient.startConnection(this);
    }
}

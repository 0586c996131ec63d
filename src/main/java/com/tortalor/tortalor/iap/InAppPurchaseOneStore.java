/*
 * Implements the InAppPurchase contract with untyped purchase, product and result types, as a
 * singleton built from the same base URL and apiUrl resource as the Google store.
 * validationPurchase POSTs a request body to apiUrl and returns the backend's verdict and page
 * URL, matching the Google version. Unlike the Google store, the page URLs and flags here are
 * instance fields rather than static ones, and the constructor opens no billing connection.
 */
package com.tortalor.tortalor.iap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;

import io.reactivex.Single;

import io.reactivex.disposables.CompositeDisposable;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.tortalor.tortalor.TortalorApplication;

import java.util.List;

import org.json.JSONObject;

@Keep
public class InAppPurchaseOneStore implements InAppPurchase<Object, Object, Object> {

    public static String TAG = InAppPurchaseOneStore.class.getSimpleName();

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static InAppPurchaseOneStore INSTANCE;

    private PurchasedResultListener resultListener;

    /**
     * Target of the receipt POST in validationPurchase; set once by the constructor.
     */
    private String apiUrl = "";
    private String loadingUrl = "";
    private String failUrl = "";
    private String pendingUrl = "";

    private CompositeDisposable disposeBag = new CompositeDisposable();
    private Application app;
    private boolean isTopActivity = false;
    private boolean queryOnResume = true;

    @Override
    public void create(PurchasedResultListener listener) {

    }

    /**
     * Lazily creates the single instance. apiUrl is the backend's base URL followed by the apiUrl string
     * resource.
     */
    public static InAppPurchaseOneStore getInstance(TortalorApplication app) {
        if (INSTANCE == null) {
            synchronized (InAppPurchaseOneStore.class) {
                if (INSTANCE == null) {
                    // The app argument is used only on the first call; later calls return the
                    // stored instance whatever app they pass.
                    INSTANCE = new InAppPurchaseOneStore(app, app.getBaseUrl() + app.getString(res.StringRes.apiUrl));
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Stores the application and the validation URL only.
     */
    public InAppPurchaseOneStore(Application app, String apiUrl) {
        this.app = app;
        this.apiUrl = apiUrl;
    }

    public void initBillingClient(Activity activity) {

    }

    private void emitFail(ErrorType errorType, Caller caller, String url) {
        resultListener.failureIAP(errorType, caller == Caller.store, caller == Caller.store, url);
    }

    private void initDefaultUrl(@NonNull PurchaseRequestData receivedData) {
        failUrl = receivedData.failUrl;
        pendingUrl = receivedData.pendingUrl;
        loadingUrl = receivedData.loadingUrl;
    }

    @Override
    public void onClickPurchase(AppCompatActivity activity, PurchaseRequestData purchaseRequestData) {
    }

    @Override
    public void destroy() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void terminate() {

    }

    @Override
    public void queryPurchased(Caller caller) {

    }

    @Override
    public Single<Pair<Boolean, String>> validationPurchase(String requestJson) {
        // The blocking POST runs on whichever thread subscribes, with a new OkHttpClient built for
        // each call.
        return Single.fromCallable(() -> {

            String url = apiUrl;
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
            // first says whether the backend accepts the receipt; second is the URL the backend
            // returns.
            return new Pair<>(isValid, receivedUrl);
        });
    }

    @Override
    public Single<Object> getProductDetail(String productId) {

        Log.d(TAG, "getProductDetail: call productId == " + productId);

        return Single.create(emitter -> {

        });
    }

    @Override
    public Single<Integer> startBillingFlow(Activity activity, Object skuDetails, PurchaseRequestData receivedData) {
        return Single.fromCallable(() -> {
            Log.d(TAG, "startBillingFlow: start \n=============== activity == " + activity + "\n=============== product == " + skuDetails + "\n=============== receivedData == " + receivedData);

            return 0;
        });
    }

    @Override
    public Single<String> consume(Object purchase, String showUrl) {
        return Single.create(emitter -> {

            Log.d(TAG, "consume: start purchase == " + purchase + ", nextUrl == " + showUrl);

        });
    }

    @Override
    public void handlePurchase(Caller caller, Object purchase, int appResponseCode) {

    }

    @Override
    public void purchaseStateListener(Object billingResult, @Nullable List<Object> purchases, Caller caller) {

    }
}

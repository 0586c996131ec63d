/*
 * Generic contract for an in-app billing backend. It covers lifecycle calls from create, which
 * takes the purchase result listener, through terminate; product lookup, billing flow, validation
 * and consumption as RxJava Singles; and purchase query and handling calls tagged with the Caller
 * path that triggered them.
 */
package com.tortalor.tortalor.iap;

import io.reactivex.Single;

import android.app.Activity;

import androidx.annotation.Keep;

import java.util.List;

import org.json.JSONException;

@Keep
public interface InAppPurchase<P,
        PD,
        R> {
    final static String dividerText = "@";
    void create(PurchasedResultListener purchasedResultListener);
    void destroy();
    void pause();
    void resume();
    void terminate();


    Single getProductDetail(String productId);
    Single startBillingFlow(final Activity activity, PD productDetail, PurchaseRequestData data);
    Single validationPurchase(String productId);
    Single consume(P data, final String orderId);

    void purchaseStateListener(R target, List<P> purchases, Caller caller);
    void queryPurchased(Caller invokeMethod);
    void onClickPurchase(final androidx.appcompat.app.AppCompatActivity context, PurchaseRequestData data);
    void handlePurchase(Caller invokeMethod, P data, final int status) throws JSONException;
}

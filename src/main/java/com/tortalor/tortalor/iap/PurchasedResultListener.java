/*
 * Callbacks through which a store reports a purchase outcome, each carrying the page URL to show
 * and, in three of the four, the trigger that started it.
 */
package com.tortalor.tortalor.iap;

import androidx.annotation.Keep;

@Keep
public interface PurchasedResultListener {

    /**
     * 구매 성공
     */
    void successIAP(String showUrl, Caller caller);

    /**
     * 구매 실패
     */
    void failureIAP(ErrorType errorType, boolean isTrackingEnable, boolean isPendingEnable, String failUrl);

    /**
     * 결제 진행
     */
    void loadingIAP(String loadingUrl, Caller caller);

    /**
     * 구매 대기 중
     */
    void pendingIAP(String pendingUrl, Caller caller);
}

/*
 * Parses the purchase request JSON passed to onClickPurchase into public fields: user, product and
 * order identifiers plus the pages to show on failure, pending and loading.
 */
package com.tortalor.tortalor.iap;

import androidx.annotation.Keep;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class PurchaseRequestData {

    public int userIdx;
    public String userId;
    public String productId;
    public String orderNum;
    public String idProd;
    public String failUrl;
    public String pendingUrl;
    public String loadingUrl;

    /**
     * Every key is required: a missing key, or a user_idx that is not a number, makes the
     * constructor throw JSONException.
     */
    public PurchaseRequestData(String jsonString) throws JSONException {
        JSONObject root = new JSONObject(jsonString);
        userIdx = root.getInt("user_idx");
        userId = root.getString("user_id");
        // Lowercased with the default locale, e.g. Gem_100 becomes gem_100; the Google store
        // matches store product ids against this exact text.
        productId = root.getString("productId").toLowerCase();
        orderNum = root.getString("o_ordernum");
        idProd = root.getString("id_prod");
        failUrl = root.getString("fail_url");
        pendingUrl = root.getString("pending_url");
        loadingUrl = root.getString("loading_url");
    }

    @Override
    public String toString() {
        return "PurchaseRequestData{" +
                "userIdx=" + userIdx +
                ", userId='" + userId + '\'' +
                ", productId='" + productId + '\'' +
                ", orderNum='" + orderNum + '\'' +
                ", idProd='" + idProd + '\'' +
                ", failUrl='" + failUrl + '\'' +
                ", pendingUrl='" + pendingUrl + '\'' +
                ", loadingUrl='" + loadingUrl + '\'' +
                '}';
    }
}

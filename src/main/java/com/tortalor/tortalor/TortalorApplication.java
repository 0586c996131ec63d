package com.tortalor.tortalor;

import android.app.Application;
import android.net.Uri;

import app.model.ProvisionInfo;

import com.facebook.FacebookSdk;
import com.tortalor.tortalor.iap.InAppPurchase;
import com.tortalor.tortalor.iap.InAppPurchaseGoogleStore;
import com.tortalor.tortalor.screen.activity.ScreenTracker;

public class TortalorApplication extends Application {

    /**
     * The purchase store the web view screen works with.
     */
    public static InAppPurchase inAppPurchase;

    /**
     * The URI the app was last opened with, read when the web view screen returns from a payment
     * app.
     */
    public Uri launchUri;
    public boolean initialized = false;

    private ProvisionInfo provisionInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(this);
        inAppPurchase = InAppPurchaseGoogleStore.getInstance(this);
    }

    /**
     * The backend's base URL.
     */
    public String getBaseUrl() {
        return getString(R.string.backend_url);
    }

    public void setProvisionInfo(ProvisionInfo provisionInfo) {
        this.provisionInfo = provisionInfo;
    }

    public void trackScreen(String screenName) {
        ScreenTracker.track(screenName);
    }
}

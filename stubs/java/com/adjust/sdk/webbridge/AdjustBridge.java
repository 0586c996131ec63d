package com.adjust.sdk.webbridge;

import android.app.Application;
import android.webkit.WebView;

/**
 * Stand-in for the Adjust web bridge (com.adjust.sdk:adjust-android-webbridge), which no registry
 * here serves. It registers nothing on the web view and reports nothing to Adjust.
 */
public final class AdjustBridge {

    private AdjustBridge() {
    }

    public static AdjustBridge registerAndGetInstance(Application application, WebView webView) {
        return new AdjustBridge();
    }
}

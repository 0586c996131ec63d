package com.tortalor.tortalor;

import android.content.Intent;
import android.os.Bundle;

import com.tortalor.tortalor.screen.activity.TortalorWebViewActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.BackendStandIn;

/**
 * What many tests need: waiting for the app's background work, and the backend stand-in on the
 * address the app's backend_url setting names.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Idles the main looper, its clock moving on, while background threads work, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The web view screen, opened with the intent IntroActivity sends. */
    public static ActivityController<TortalorWebViewActivity> openWebView(String url) {
        Bundle bundle = new Bundle();
        bundle.putString(TortalorWebViewActivity.EXTRA_URL, url);
        return Robolectric.buildActivity(TortalorWebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                TortalorWebViewActivity.class).putExtra(TortalorWebViewActivity.EXTRA_DATA_BUNDLE, bundle)).setup();
    }

    /** Starts the backend stand-in with its configuration file, changed by the given key/value pairs. */
    public static BackendStandIn startBackend(Object... changes) throws Exception {
        JSONObject config = BackendStandIn.defaultConfig();
        for (int i = 0; i < changes.length; i += 2) {
            config.put((String) changes[i], changes[i + 1]);
        }
        return new BackendStandIn(config).start();
    }
}

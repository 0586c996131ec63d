/*
 * Shared base for the app's activities: on creation it caches the base context, the application
 * object cast to TortalorApplication, the telephony service and the default display's metrics,
 * stores a Firebase Analytics instance in a static field and asks for dark status bar icons. It
 * also tracks whether the activity sits between onResume and onPause, so subclasses can avoid
 * showing UI while paused, and forwards activity results to attached fragments.
 */
package com.tortalor.tortalor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsetsController;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.tortalor.tortalor.TortalorApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

    TelephonyManager telephonyManager;
    protected Context context;
    protected TortalorApplication application;
    /**
     * True only between onResume and onPause; it starts false, so work done during onCreate sees
     * the activity as not resumed.
     */
    private boolean resumed = false;
    public int screenWidth = 0;
    public int screenHeight = 0;
    public float density;
    public int densityDpi;
    /**
     * Static and reassigned in every subclass's onCreate, so all activities read and overwrite the
     * same field.
     */
    public static FirebaseAnalytics analytics;
    final Activity self = this;

    public boolean isActivityResumed() {
        return resumed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only fragments attached directly to this activity's support fragment manager get the
        // result, after the activity's own handling; child fragments nested inside them are not
        // walked here.
        List<Fragment> passingFragment = getSupportFragmentManager().getFragments();
        if (passingFragment != null) {
            for (Fragment eachFragment : passingFragment) {
                eachFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        context = getBaseContext();
        application = (TortalorApplication) getApplication();
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Metrics are read once at creation, so width and height reflect the orientation at that
        // moment and are not refreshed on later configuration changes.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        densityDpi = metrics.densityDpi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Dark status bar icons from API 23. API 30 and up set the same look through the
            // insets controller below.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getInsetsController().setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}

/*
 * Reports a screen view: track puts the name into a Bundle under the analytics screen-name
 * parameter, logs SCREEN_VIEW on the analytics instance BaseActivity holds statically, and writes
 * an info log line. setCurrentScreen only delegates to track.
 */
package com.tortalor.tortalor.screen.activity;

import android.os.Bundle;

import app.util.EventLogger;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tortalor.tortalor.activity.BaseActivity;

/**
 * Reports the screen being shown to Firebase Analytics through the instance BaseActivity keeps.
 */
public abstract class ScreenTracker {

    public static void track(String screenName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        BaseActivity.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        EventLogger.logInfo("ScreenTracker", screenName);
    }

    public static void setCurrentScreen(String screenName) {
        track(screenName);
    }
}

/*
 * Records per notice id whether that notice was shown, as a boolean in the TORTALOR_NOTICE_HISTORY
 * preferences; markShown stores true under the id and isShown reads it back.
 */
package app.notice;

import android.content.Context;

import app.util.PreferenceStore;

/**
 * Remembers which notice ids were already shown.
 */
public abstract class NoticeHistory {

    private static final String PREFERENCE_NAME = "TORTALOR_NOTICE_HISTORY";

    public static boolean isShown(Context context, String noticeId) {
        return PreferenceStore.getBoolean(context, PREFERENCE_NAME, noticeId);
    }

    public static void markShown(Context context, String noticeId) {
        PreferenceStore.putPreference(context, PREFERENCE_NAME, noticeId, true);
    }
}

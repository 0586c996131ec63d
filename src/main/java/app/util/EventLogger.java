/*
 * Thin wrappers that send a message to the Android log at info or warning level, with the first
 * argument used as the tag.
 */
package app.util;

import android.util.Log;

public abstract class EventLogger {

	public static final void logInfo(String eventMsg, String info) {
		Log.i(eventMsg, info);
	}

	public static final void logWarning(String eventMsg, String warnMsg) {
		Log.w(eventMsg, warnMsg);
	}

}

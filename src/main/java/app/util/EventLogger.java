package app.util;

public abstract class EventLogger {

	public static final void logInfo(String eventMsg, String info) {
	}

	public static final void logWarning(String eventMsg, String warnMsg) {
	}

}

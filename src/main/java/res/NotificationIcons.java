/*
 * Re-exports the plain and large notification drawable ids from R.
 */
package res;

import com.tortalor.tortalor.R;

public final class NotificationIcons {
    public static final int notificationIcon = R.drawable.ic_notification;
    public static final int largeIcon = R.drawable.ic_notification_large;
}

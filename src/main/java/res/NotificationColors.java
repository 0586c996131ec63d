package res;

import com.tortalor.tortalor.R;

public final class NotificationColors {
    public static final int notificationIcon = R.drawable.ic_notification;
}

/*
 * Builds a NotificationChannel from id, name and importance; that class needs API 26.
 */
package channel;

import android.app.NotificationChannel;

public abstract class ChannelFactory {

    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}

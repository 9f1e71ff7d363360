/*
 * Posts and cancels notifications by id through the system NotificationManager; posting again with
 * the same id replaces that notification, and cancel removes it.
 */
package notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtils {
    public static void show(Context context, Notification notification, int id) {
        getManager(context).notify(id, notification);
    }

    public static void cancel(Context context, int id) {
        getManager(context).cancel(id);
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

// Stand-in for React Native Firebase 5's RNFirebaseNotificationManager (package-private there, and
// needing Firebase SDKs that aren't served): posts a notification under its tag and id.
package io.invertase.firebase.notifications;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cybemex.awardwallet.notification.Notification;
import com.facebook.react.bridge.Promise;

public class RNFirebaseNotificationManager {
    private final Context context;

    public RNFirebaseNotificationManager(Context context) {
        this.context = context;
    }

    public void displayNotification(Notification notification, Promise promise) {
        NotificationCompat.Builder builder = notification.build(context);
        if (builder == null) {
            if (promise != null) promise.reject("notification/display_notification_error", "no small icon " + notification.smallIcon);
            return;
        }
        NotificationManagerCompat.from(context).notify(notification.tag, notification.id, builder.build());
        if (promise != null) promise.resolve(null);
    }
}

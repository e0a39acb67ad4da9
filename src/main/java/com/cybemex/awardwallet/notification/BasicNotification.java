/*
 * Holds a notification's fields with their defaults and turns them into a
 * NotificationCompat.Builder for its channel. build first resolves the small icon name to a
 * drawable resource and gives up with null when there is none. It then adds one button per Action:
 * each button either opens the app's launch activity or broadcasts to the background receiver,
 * carrying the action's string either way. Notification.fromJson fills these fields from JSON.
 */
package com.cybemex.awardwallet.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/** The fields of a notification and the builder that makes it on its channel. */
public class BasicNotification {
    public String title;
    public String body;
    public String category;
    public String channel;
    public String smallIcon = "notification_icon";
    public boolean autoCancel;
    public boolean colorized;
    public boolean ongoing;
    public boolean showWhen = true;
    /**
     * Empty by default, so build adds no buttons without needing a null check.
     */
    public Action[] actions = new Action[0];
    /**
     * Target of the broadcast for buttons that don't open the app; when it is null the intent
     * stays implicit, matched by backgroundReceiverAction alone, and the button's string travels
     * in the "action" extra.
     */
    public Class<? extends BroadcastReceiver> backgroundReceiverClass;
    public String backgroundReceiverAction;

    public void setTitle(String title) { this.title = title; }
    public void setBody(String body) { this.body = body; }
    public void setCategory(String category) { this.category = category; }
    public void setChannel(String channel) { this.channel = channel; }
    public void setAutoCancel(boolean autoCancel) { this.autoCancel = autoCancel; }
    public void setColorized(boolean colorized) { this.colorized = colorized; }
    public void setOngoing(boolean ongoing) { this.ongoing = ongoing; }
    public void setShowWhen(boolean showWhen) { this.showWhen = showWhen; }

    /** Null when the small icon isn't a drawable of the app: such a notification can't be posted. */
    public NotificationCompat.Builder build(Context context) {
        int icon = drawable(context, smallIcon);
        if (icon == 0) return null;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(body)
                .setCategory(category)
                .setAutoCancel(autoCancel)
                .setColorized(colorized)
                .setOngoing(ongoing)
                .setShowWhen(showWhen);
        // The index i is each PendingIntent's request code. Extras don't make two intents differ,
        // so without distinct codes the broadcast buttons of one notification would share one
        // pending intent, and FLAG_UPDATE_CURRENT would leave every button with the last action.
        for (int i = 0; i < actions.length; i++) {
            Action action = actions[i];
            PendingIntent pendingIntent;
            if (action.showUserInterface) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // The launch intent carries the button's action string in place of its launcher
                // action.
                pendingIntent = PendingIntent.getActivity(context, i, intent.setAction(action.action), PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent intent = new Intent(backgroundReceiverAction).putExtra("action", action.action);
                if (backgroundReceiverClass != null) intent.setClass(context, backgroundReceiverClass);
                pendingIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // An unknown or null icon name gives 0 here, and the button is still added.
            builder.addAction(drawable(context, action.icon), action.title, pendingIntent);
        }
        return builder;
    }

    private static int drawable(Context context, String name) {
        // getIdentifier returns 0 when the app's package has no drawable of that name.
        return name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}

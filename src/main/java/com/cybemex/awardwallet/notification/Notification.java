/*
 * Reads a notification map in React Native Firebase's shape into the fields of BasicNotification,
 * keeping the JSON itself so GeoNotification can store it. The top-level notificationId, title and
 * body are read first. Everything else comes from the optional android object; without that
 * object, the defaults of BasicNotification stay.
 */
package com.cybemex.awardwallet.notification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A notification as the app's JavaScript passes it (React Native Firebase's notification map). */
public class Notification extends BasicNotification {
    public int id;
    public String tag;
    /** The map it was read from, kept so that it can be stored and read back. */
    public JSONObject json;

    public static Notification fromJson(JSONObject json) throws JSONException {
        Notification notification = new Notification();
        notification.json = json;
        // The posted id is the string's hashCode, so equal ids post to the same notification; "b"
        // gives 98, the id TrackingTest expects to remain. A missing notificationId throws.
        notification.id = json.getString("notificationId").hashCode();
        notification.title = string(json, "title");
        notification.body = string(json, "body");
        JSONObject android = json.optJSONObject("android");
        if (android == null) return notification;
        notification.channel = string(android, "channelId");
        notification.tag = string(android, "tag");
        notification.category = string(android, "category");
        notification.autoCancel = android.optBoolean("autoCancel");
        notification.colorized = android.optBoolean("colorized");
        notification.ongoing = android.optBoolean("ongoing");
        // An absent showWhen stays true, while the other flags default to false.
        notification.showWhen = android.optBoolean("showWhen", true);
        JSONObject smallIcon = android.optJSONObject("smallIcon");
        if (smallIcon != null) notification.smallIcon = smallIcon.getString("icon");
        JSONArray actions = android.optJSONArray("actions");
        if (actions != null) {
            notification.actions = new Action[actions.length()];
            for (int i = 0; i < actions.length(); i++) {
                JSONObject item = actions.getJSONObject(i);
                Action action = new Action();
                action.action = item.getString("action");
                action.icon = string(item, "icon");
                action.title = string(item, "title");
                action.showUserInterface = item.optBoolean("showUserInterface");
                notification.actions[i] = action;
            }
        }
        return notification;
    }

    private static String string(JSONObject json, String name) throws JSONException {
        // isNull is true both for a missing key and for JSON null, so both give null; any other
        // value comes back in string form through getString.
        return json.isNull(name) ? null : json.getString(name);
    }
}

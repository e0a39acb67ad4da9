// Stand-in for React Native Firebase 5's receiver of notification actions: its real job hands the
// action to the app's JavaScript, which doesn't run here.
package io.invertase.firebase.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RNFirebaseBackgroundNotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("RNFirebaseAction", "notification action " + intent.getStringExtra("action"));
    }
}

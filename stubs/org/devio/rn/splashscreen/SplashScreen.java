// Stand-in for react-native-splash-screen's SplashScreen, whose served versions have no isShown():
// shows the app's launch_screen layout in a dialog over the activity.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
    private static Dialog dialog;

    public static void show(final Activity activity, final boolean fullScreen) {
        activity.runOnUiThread(() -> {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            // Uses the platform's black themes, unlike the library, which applies its own
            // SplashScreen styles.
            dialog = new Dialog(activity, fullScreen
                    ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar);
            dialog.setContentView(R.layout.launch_screen);
            dialog.setCancelable(false);
            if (!activity.isFinishing()) dialog.show();
        });
    }

    public static void show(Activity activity) {
        show(activity, false);
    }

    public static void hide(Activity activity) {
        activity.runOnUiThread(() -> {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        });
    }

    public static boolean isShown() {
        return dialog != null && dialog.isShowing();
    }
}

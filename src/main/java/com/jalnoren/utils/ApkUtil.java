/*
 * Checks and launches other apps through the application's package manager, and reads one boolean
 * resource. Every method reaches the system through App.get(), so App must exist before any call.
 */
package com.jalnoren.utils;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.jalnoren.app.App;
import com.jalnoren.app.R;

public class ApkUtil {

    public static boolean isInstalled(String appKey) {
        // getPackageInfo throws for an unknown package, and any exception here is read as not
        // installed.
        try {
            App.get().getPackageManager().getPackageInfo(appKey, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts the app's launcher activity; false when it has none.
     */
    public static boolean launchApp(String appKey, boolean clearTop) {
        PackageManager pm = App.get().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(appKey);
        if (intent == null) {
            return false;
        }
        // NEW_TASK is needed because the start comes from the application context. CLEAR_TOP is
        // added only when asked; otherwise 0 leaves the flags unchanged.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (clearTop ? Intent.FLAG_ACTIVITY_CLEAR_TOP : 0));
        App.get().startActivity(intent);
        return true;
    }

    public static boolean isInternationalApp() {
        return App.get().getResources().getBoolean(R.bool.international_app);
    }
}

/*
 * A single shared instance lists the package names of all installed applications known to the
 * package manager.
 */
package com.jalnoren.utils.downloadutils;

import android.content.pm.ApplicationInfo;

import com.jalnoren.app.App;

import java.util.ArrayList;
import java.util.List;

public class InstallUtil {

    /**
     * Created eagerly when the class loads, so get never returns null.
     */
    private static final InstallUtil instance = new InstallUtil();

    public static InstallUtil get() {
        return instance;
    }

    /**
     * The package names of the installed apps.
     */
    public List<String> getInstalledApps() {
        List<String> apps = new ArrayList<>();
        // Flag 0 asks for no extra metadata. The list is built fresh on every call, so callers may
        // change it freely.
        for (ApplicationInfo info : App.get().getPackageManager().getInstalledApplications(0)) {
            apps.add(info.packageName);
        }
        return apps;
    }
}

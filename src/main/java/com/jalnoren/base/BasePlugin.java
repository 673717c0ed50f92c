/*
 * Abstract but with no abstract methods, so a subclass overrides only the hooks it needs.
 * onActivityResult receives the calling activity along with the request and result codes.
 */
package com.jalnoren.base;

import android.app.Activity;
import android.content.Intent;

/**
 * A plug-in's lifecycle, passed on by PluginManager; each call does nothing until a plug-in
 * overrides it.
 */
public abstract class BasePlugin {

    public void onApplicationCreate() {
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}

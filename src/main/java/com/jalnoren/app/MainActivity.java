/*
 * The launch screen registers itself as App.mainActivity and shows the debug button only when
 * DebugConfig allows it. It forwards onCreate, onResume and onActivityResult to PluginManager, so
 * plug-ins follow this activity's lifecycle.
 */
package com.jalnoren.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalnoren.debug.DebugActivity;
import com.jalnoren.managers.PluginManager;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A recreated activity replaces the reference here, so App always points at the latest
        // instance.
        App.get().mainActivity = this;
        View debugButton = findViewById(R.id.debug_button);
        // GONE removes the button from layout rather than just hiding it, so it takes no space
        // outside debug builds.
        debugButton.setVisibility(App.getDebugConfig().isOpenDebug() ? View.VISIBLE : View.GONE);
        // The lambda holds this activity and opens the debug page over it.
        debugButton.setOnClickListener(v -> startActivity(new Intent(this, DebugActivity.class)));
        PluginManager.get().onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginManager.get().onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginManager.get().onActivityResult(this, requestCode, resultCode, data);
    }
}

/*
 * An activity whose whole content is one text view showing the no-network string resource, with no
 * layout file and no actions.
 */
package com.jalnoren.plugin.magicview.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.jalnoren.app.R;

/**
 * Tells the user there is no network; the nine-logo screen starts it by name.
 */
public class CommonUnNetworkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.no_network);
        setContentView(text);
    }
}

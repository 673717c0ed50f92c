/*
 * Pairs a button label with the click listener that DebugActivity attaches to that button; both
 * are fixed at construction.
 */
package com.jalnoren.debug.command;

import android.view.View;

/**
 * A button on a debug page.
 */
public class ButtonCommand {

    private final String label;
    private final View.OnClickListener listener;

    public ButtonCommand(String label, View.OnClickListener listener) {
        this.label = label;
        this.listener = listener;
    }

    public String getLabel() {
        return label;
    }

    public View.OnClickListener getListener() {
        return listener;
    }
}

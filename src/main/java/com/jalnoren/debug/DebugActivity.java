/*
 * Builds the debug screen in code when the activity is created. For every registered page and each
 * of its groups, it adds a title label followed by one button per command, all stacked vertically
 * inside a scroll view.
 */
package com.jalnoren.debug;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnoren.debug.command.ButtonCommand;
import com.jalnoren.plugins.pao.DebugSystemPao;

/**
 * Shows the debug pages' groups: a title, then one button per command.
 */
public class DebugActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Iterates over a copy of the registered pages, so pages added while the screen is open
        // appear only when the activity is created again.
        for (CommandPage page : DebugSystemPao.getCommandPages()) {
            for (CommandGroup group : page.getGroups()) {
                TextView title = new TextView(this);
                // Reading the title first triggers the group's one-time initData, which also fills
                // the commands read just below.
                title.setText(group.getTitle());
                layout.addView(title);
                for (ButtonCommand command : group.getCommands()) {
                    Button button = new Button(this);
                    button.setText(command.getLabel());
                    button.setOnClickListener(command.getListener());
                    layout.addView(button);
                }
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }
}

/*
 * A base for a titled set of debug buttons that a subclass fills lazily. The first call to
 * getTitle or getCommands runs initData once, and inside it the subclass calls setTitle and
 * addCommand.
 */
package com.jalnoren.debug;

import com.jalnoren.debug.command.ButtonCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of debug buttons, filled by initData when it is first shown.
 */
public abstract class CommandGroup {

    private String title = "";
    private final List<ButtonCommand> commands = new ArrayList<>();
    private boolean initialized;

    protected abstract void initData();

    protected void setTitle(String title) {
        this.title = title;
    }

    protected void addCommand(ButtonCommand command) {
        commands.add(command);
    }

    public String getTitle() {
        ensureData();
        return title;
    }

    public List<ButtonCommand> getCommands() {
        ensureData();
        return commands;
    }

    private void ensureData() {
        if (!initialized) {
            // Set before initData runs, so a getter called from inside initData does not start it
            // again.
            initialized = true;
            initData();
        }
    }
}

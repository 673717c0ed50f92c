/*
 * A static, synchronized registry of debug pages keyed by title in insertion order, where a
 * replacing page keeps the replaced one's position. getCommandPages hands out a copy, so callers
 * can iterate while pages are being added.
 */
package com.jalnoren.plugins.pao;

import com.jalnoren.debug.CommandPage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The debug system's pages, one per title: a page added again replaces the earlier one.
 */
public class DebugSystemPao {

    private static final Map<String, CommandPage> pages = new LinkedHashMap<>();

    public static synchronized void addCommandPage(CommandPage page) {
        pages.put(page.getTitle(), page);
    }

    public static synchronized List<CommandPage> getCommandPages() {
        return new ArrayList<>(pages.values());
    }
}

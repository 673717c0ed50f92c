/*
 * hasParam ignores the key and follows isRunning, so once the run stops it accepts no key;
 * isParentParam is true for every key.
 */
package com.jalnoren.aiolos.entity;

/**
 * The parent module takes any param key while it runs.
 */
public class ParentModuleEntry extends ModuleEntry {

    @Override
    public boolean hasParam(String key) {
        return isRunning();
    }

    @Override
    public boolean isParentParam(String key) {
        return true;
    }
}

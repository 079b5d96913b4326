package net.elsaza.live;

/**
 * How settings writes are made ({@link SettingsNode#withOptions}). By default writes are logged.
 */
public class SettingsOptions {
    /**
     * Whether writes are recorded in the settings log (the stand-in host keeps no such log).
     */
    public SettingsOptions enableLog(boolean log) {
        return this;
    }
}

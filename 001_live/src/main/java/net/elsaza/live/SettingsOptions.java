package net.elsaza.live;

/**
 * How settings writes are made ({@link SettingsNode#withOptions}). Each setter returns a changed
 * copy. By default writes are logged.
 */
public class SettingsOptions implements Cloneable {
    private boolean log = true;

    public SettingsOptions() {
    }

    /**
     * Whether writes are recorded in the settings log.
     */
    public SettingsOptions enableLog(boolean log) {
        SettingsOptions options = copy();
        options.log = log;
        return options;
    }

    public boolean isLogEnabled() {
        return log;
    }

    private SettingsOptions copy() {
        try {
            return (SettingsOptions) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}

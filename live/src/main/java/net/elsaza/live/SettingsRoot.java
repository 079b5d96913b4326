package net.elsaza.live;

/**
 * The settings tree a plugin sees ({@code live.settings()}).
 */
public interface SettingsRoot {
    /**
     * The node of the calling plugin.
     */
    SettingsNode home();

    /**
     * The root of the whole tree.
     */
    SettingsNode root();

    /**
     * The private node of a user: the same node as {@code root().cd("core/user").cd(userId)}.
     */
    SettingsNode privateUser(Integer userId);
}

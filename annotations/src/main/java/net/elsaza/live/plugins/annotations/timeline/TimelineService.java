/*
 * Stores each dashboard's timeline config in the settings tree under
 * timeline/config/dashboard/<id>. Save, get and delete work below the home node, while
 * deleteTimelineCoreConfigFromSettings uses root to clear the same path under every user's ui
 * settings.
 */
package net.elsaza.live.plugins.annotations.timeline;

import net.elsaza.live.SettingsNode;

public class TimelineService {
    static String TIMELINE_CONFIG_PATH = "timeline/config/dashboard";

    private final SettingsNode home;
    private final SettingsNode root;

    public TimelineService(SettingsNode root, SettingsNode home) {
        this.root = root;
        this.home = home;
    }

    public void saveInSettings(Integer dashboardId, TimelineConfig config) {
        // String.valueOf on a null Integer gives "null", so a null id reads and writes a node
        // named "null".
        String id = String.valueOf(dashboardId);
        home.cd(TIMELINE_CONFIG_PATH).cd(id).set(config);
    }

    public TimelineConfig getFromSettings(Integer dashboardId) {
        TimelineConfig timelineConfig = home.cd(TIMELINE_CONFIG_PATH).cd(String.valueOf(dashboardId)).get(TimelineConfig.class);
        if (timelineConfig == null) {
            // The default config is returned but not saved.
            timelineConfig = new TimelineConfig(dashboardId);
        }
        return timelineConfig;
    }

    public void deleteFromSettings(Integer dashboardId) {
        String id = String.valueOf(dashboardId);
        home.cd(TIMELINE_CONFIG_PATH).cd(id).delete();
    }

    public void deleteTimelineCoreConfigFromSettings(Integer dashboardId) {
        String id = String.valueOf(dashboardId);
        // Visits each child of core/user/ and deletes ui/timeline/config/dashboard/<id> there,
        // independently of the home node.
        root.cd("core/user/").children().forEach(user ->
                user.cd("ui").cd(TIMELINE_CONFIG_PATH).cd(id).delete()
        );
    }
}

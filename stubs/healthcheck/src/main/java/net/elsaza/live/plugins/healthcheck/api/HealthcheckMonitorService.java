// Stand-in for the absent healthcheck plugin: its API, only the members the project's plugins call.
package net.elsaza.live.plugins.healthcheck.api;

import net.elsaza.live.Live;

import org.jetbrains.annotations.NotNull;

/**
 * The plugin service of the healthcheck plugin (found with {@code live.system().getPluginService}).
 */
public interface HealthcheckMonitorService {
    /**
     * Registers a monitor of the plugin that owns {@code live}; the healthcheck starts it with its configuration.
     * Closing the returned action stops and forgets the monitor.
     */
    Live.Action registerMonitor(@NotNull Live live, @NotNull HealthcheckMonitor monitor) throws Exception;
}

// Stand-in for the absent healthcheck plugin: its API, only the members the project's plugins call.
package net.elsaza.live.plugins.healthcheck.api;

import net.elsaza.live.Live;

import org.jetbrains.annotations.NotNull;

/**
 * Something a plugin watches for the healthcheck plugin: started with the healthcheck's configuration,
 * stopped when the healthcheck stops it.
 */
public interface HealthcheckMonitor {
    void start(@NotNull Live live, @NotNull HealthcheckConfig config) throws Exception;

    void stop(@NotNull Live live) throws Exception;
}

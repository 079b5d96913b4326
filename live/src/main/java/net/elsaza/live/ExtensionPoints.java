/*
 * Groups accessors for the web, engine, pipes, settings and task providers, one method per
 * provider.
 */
package net.elsaza.live;

import net.elsaza.live.providers.EngineProvider;
import net.elsaza.live.providers.PipesProvider;
import net.elsaza.live.providers.SettingsProvider;
import net.elsaza.live.providers.TaskProvider;
import net.elsaza.live.providers.WebProvider;

public interface ExtensionPoints {
    WebProvider web();
    EngineProvider engine();
    PipesProvider pipes();
    SettingsProvider settings();
    TaskProvider tasks();
}

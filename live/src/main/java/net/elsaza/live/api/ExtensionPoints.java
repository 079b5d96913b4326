/*
 * Hands a plugin its four extension providers (web, engine, pipes and settings), one accessor
 * each, as the only link to the host.
 */
package net.elsaza.live.api;

import net.elsaza.live.api.providers.EngineProvider;
import net.elsaza.live.api.providers.PipesProvider;
import net.elsaza.live.api.providers.SettingsProvider;
import net.elsaza.live.api.providers.WebProvider;

public interface ExtensionPoints {
    WebProvider web();

    EngineProvider engine();

    PipesProvider pipes();

    SettingsProvider settings();
}

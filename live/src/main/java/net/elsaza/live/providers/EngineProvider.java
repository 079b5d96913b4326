/*
 * Contract for registering named query and local providers, either of which may fail with an
 * exception, and for exposing the EventLobby.
 */
package net.elsaza.live.providers;

import net.elsaza.live.EventLobby;
import net.elsaza.live.events.LocalProvider;
import net.elsaza.live.events.QueryProvider;

public interface EngineProvider {
    void addQueryProvider(String name, QueryProvider provider) throws Exception;

    void addLocalProvider(String name, LocalProvider provider) throws Exception;

    EventLobby lobby();
}

/*
 * Exposes one operation to other plugins: registering an event type filter by type name, which
 * returns an AutoCloseable handle.
 */
package net.elsaza.live.plugins.messenger.api;

import org.jetbrains.annotations.NotNull;

public interface MessengerService {
    AutoCloseable registerEventTypeFilter(@NotNull String type) throws Exception;
}

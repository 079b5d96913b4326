/*
 * Reads and writes settings as a string-keyed map, with a create-if-absent variant.
 */
package net.elsaza.live.api.providers;

import java.util.Map;

public interface SettingsProvider {
    Map<String, Object> get();
    void set(Map<String, Object> conf);
    void createIfNotExists(Map<String, Object> conf);
}

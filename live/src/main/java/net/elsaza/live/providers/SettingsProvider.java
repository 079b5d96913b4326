/*
 * Contract for reading, replacing, or creating-if-absent a string-keyed settings map.
 */
package net.elsaza.live.providers;

import java.util.Map;

public interface SettingsProvider {
    Map<String, Object> get();

    void set(Map<String, Object> map) throws Exception;

    void createIfNotExists(Map<String, Object> map) throws Exception;
}

/*
 * Contract to read or replace settings text as a whole and create a named file.
 */
package net.elsaza.live.plugins.providers;

public interface SettingsProvider {
    String get();
    void set(String content);
    void createIfNotExists(String fileName);
}

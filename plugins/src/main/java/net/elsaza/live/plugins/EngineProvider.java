/*
 * Declares one call that requests an integration from name, class and config strings.
 */
package net.elsaza.live.plugins;

public interface EngineProvider {
    void createIntegration(String fullName, String integrationClass, String config);
}

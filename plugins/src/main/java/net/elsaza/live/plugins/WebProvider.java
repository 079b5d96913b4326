/*
 * Declares one call that pairs a URL path with a resource path.
 */
package net.elsaza.live.plugins;

public interface WebProvider {
    void provideStatic(String urlPath, String resourcePath);
}

/*
 * Plugin lifecycle hooks: start and stop each receive extension points and may throw any
 * exception.
 */
package net.elsaza.live.api;

public interface LivePlugin {
    void start(ExtensionPoints points) throws Exception;
    void stop(ExtensionPoints points) throws Exception;
}

/*
 * Plugin lifecycle hooks; start and stop receive the extension points, and each hook may throw.
 */
package net.elsaza.live.plugins;

public interface LivePlugin {
    void onStart(ExtensionPoints extensionPoints) throws Exception;
    void onStop(ExtensionPoints extensionPoints) throws Exception;
    void onLoad() throws Exception;
    void onUnload() throws Exception;
}

package net.elsaza.live;

/**
 * A plugin's entry point; the platform calls start once, after loading the plugin.
 */
public interface LivePlugin {
    void start(Live live) throws Exception;
}

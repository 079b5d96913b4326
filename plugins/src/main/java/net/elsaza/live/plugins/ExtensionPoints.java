/*
 * Groups a web provider and an engine provider behind one interface.
 */
package net.elsaza.live.plugins;

public interface ExtensionPoints {
    WebProvider web();
    EngineProvider engine();
}

package net.elsaza.live;

/**
 * Where the platform lists an extension type.
 */
public enum ExtensionArea {
    /**
     * Connections to outside systems: storages, inputs, notifications.
     */
    INTEGRATION
}

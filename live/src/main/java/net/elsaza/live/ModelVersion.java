package net.elsaza.live;

/**
 * Version stamped on entities implementing HasModelVersion when they are saved without one.
 */
public final class ModelVersion {
    public static final String CURRENT_MODEL_VERSION = "1";

    private ModelVersion() {
    }
}

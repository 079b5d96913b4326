/*
 * Contract for entities carrying an id and a settable model version string.
 */
package net.elsaza.live.model;

public interface HasModelVersion {
    String getModelVersion();

    Integer getId();

    void setModelVersion(String modelVersion);
}

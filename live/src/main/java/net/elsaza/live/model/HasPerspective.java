/*
 * Contract for anything that returns the Perspective it belongs to.
 */
package net.elsaza.live.model;

public interface HasPerspective {
    Perspective getPerspective();
}

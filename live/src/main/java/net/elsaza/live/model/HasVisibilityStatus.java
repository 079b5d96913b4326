/*
 * Combines the perspective and update-info contracts with a readable visibility status.
 */
package net.elsaza.live.model;

public interface HasVisibilityStatus extends HasPerspective, HasUpdateInfo {
    VisibilityStatus getVisibility();
}

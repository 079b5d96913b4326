/*
 * Holds the permission id that `Main` registers for editing annotations.
 */
package net.elsaza.live.plugins.annotations;

public class Permission {

    public static final String EDIT_ANNOTATIONS = "EDIT_ANNOTATIONS";
}

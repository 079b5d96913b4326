package net.elsaza.live;

/**
 * What plugins may read of a platform user. The entity behind it is net.elsaza.live.model.User.
 */
public interface UserDef {
    Integer getId();

    String getUsername();

    /**
     * The user's name, or the username when no name is set.
     */
    String getDisplayName();

    boolean isSuperuser();
}

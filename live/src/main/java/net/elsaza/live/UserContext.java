package net.elsaza.live;

import net.elsaza.live.model.User;

/**
 * The user of the current caller.
 */
public interface UserContext {
    User currentUser();

    User currentUserForUpdate();

    String currentUsername();

    void invalidateUserCache();
}

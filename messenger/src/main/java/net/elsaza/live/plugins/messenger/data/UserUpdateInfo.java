/*
 * Wraps a user's id and name with a flag saying whether the user is new.
 */
package net.elsaza.live.plugins.messenger.data;

public class UserUpdateInfo extends UserData {
    private boolean isNewUser;

    public UserUpdateInfo(UserData user) {
        this(user, false);
    }

    /**
     * Only the id and name are copied from the given user.
     */
    public UserUpdateInfo(UserData user, boolean isNewUser) {
        super(user.getId(), user.getName());
        this.isNewUser = isNewUser;
    }

    public boolean isNewUser() {
        return isNewUser;
    }
}

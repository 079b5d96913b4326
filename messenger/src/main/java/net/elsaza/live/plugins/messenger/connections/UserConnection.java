/*
 * Describes one live messenger connection by user, host and super-user flag. Two connections are
 * equal when user and host match, so the same user on the same host counts as a repeat of one
 * connection in a registry.
 */
package net.elsaza.live.plugins.messenger.connections;

import java.util.Objects;

import net.elsaza.live.plugins.messenger.data.UserData;

public class UserConnection {
    private final boolean isSuperUser;
    private final UserData user;
    private final String host;

    public UserConnection(String host, UserData user, boolean isSuperUser) {
        this.user = user;
        this.host = host;
        this.isSuperUser = isSuperUser;
    }

    /**
     * Returns null when there is no user data, in the same way as getUserName.
     */
    public Integer getUserId() {
        return user == null ? null : user.getId();
    }

    public String getUserName() {
        return user == null ? null : user.getName();
    }

    public boolean isSuperUser() {
        return isSuperUser;
    }

    public UserData userData() {
        return user;
    }

    /**
     * The super-user flag is not part of equality or the hash.
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof UserConnection)) return false;
        UserConnection that = (UserConnection) o;
        return Objects.equals(user, that.user) && Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, host);
    }
}

package net.elsaza.live.plugins.messenger.chat;

import java.util.Objects;

/**
 * A member of a room as stored in the room's settings: the user id and whether the user is an
 * admin of the room. Equality and hash use the id only, so changing the admin flag never moves
 * the state inside a set.
 */
public class UserState {
    private Integer id;
    private boolean admin;

    public UserState(Integer id) {
        this(id, false);
    }

    public UserState(Integer id, boolean admin) {
        this.id = id;
        this.admin = admin;
    }

    public Integer getId() {
        return id;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public UserState deepClone() {
        return new UserState(id, admin);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserState)) return false;
        return Objects.equals(id, ((UserState) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}

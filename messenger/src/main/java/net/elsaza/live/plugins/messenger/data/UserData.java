package net.elsaza.live.plugins.messenger.data;

import java.util.Objects;

/**
 * A user as the messenger shows it: id, display name and, within a room, whether the user is one
 * of its admins. Equality and hash use the id only.
 */
public class UserData {
    private final int id;
    private final String name;
    private boolean admin;

    public UserData(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserData)) return false;
        return id == ((UserData) o).id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "User#" + id + (name != null ? " (" + name + ")" : "");
    }
}

/*
 * Carries a chat room's id, name, type, author, creation time and members. Equality and hashing
 * use only the id, so two instances with the same id count as the same room whatever their other
 * fields hold.
 */
package net.elsaza.live.plugins.messenger.data;

import java.util.Objects;
import java.util.Set;

public class RoomData {
    private final String id;
    private final String name;
    private final String type;
    private final Long createdAt;
    private final UserData author;
    private final Set<UserData> users;

    /**
     * Builds a room known only by id; every other field is null, so isUser and isAdmin return
     * false.
     */
    public RoomData(String id) {
        this(id, null, null, null, null, null );
    }

    public RoomData(String id, String name, String type, UserData author, Long createdAt, Set<UserData> users) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.author = author;
        this.users = users;
        this.createdAt = createdAt;
    }

    public Long createdAt() {
        return createdAt;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public UserData getAuthor() {
        return author;
    }

    /**
     * Returns false when there is no member set.
     */
    public boolean isUser(Integer userId) {
        return users != null && users.stream().anyMatch(userData -> userData.getId() == userId);
    }

    public boolean isAdmin(Integer userId) {
        return users != null && users.stream().anyMatch(userData -> userData.getId() == userId && userData.isAdmin());
    }

    public Set<UserData> getUsers() {
        return users;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared, so a RoomData and a UserRoomData with the same id are not equal.
        if (o == null || getClass() != o.getClass()) return false;
        RoomData roomData = (RoomData) o;
        return Objects.equals(id, roomData.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}

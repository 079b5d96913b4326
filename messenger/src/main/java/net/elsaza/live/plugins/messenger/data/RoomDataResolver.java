/*
 * Turns a stored room state into RoomData by resolving the author and each member id to a
 * UserData.
 */
package net.elsaza.live.plugins.messenger.data;

import java.util.LinkedHashSet;
import java.util.Set;

import net.elsaza.live.plugins.messenger.chat.RoomState;
import net.elsaza.live.plugins.messenger.chat.UserState;

public class RoomDataResolver {
    private final UserDataResolver userResolver;

    public RoomDataResolver(UserDataResolver userResolver) {
        this.userResolver = userResolver;
    }

    /**
     * Members keep the order of the room state in a LinkedHashSet; ids that cannot be resolved are
     * skipped, and each resolved member gets the state's admin flag. The author is null when their
     * id cannot be resolved.
     */
    public RoomData resolve(String roomId, RoomState roomState) {
        Set<UserData> usersData = new LinkedHashSet<>();
        for (UserState state : roomState.getUsers()) {
            UserData userData = userResolver.resolve(state.getId());
            if (userData != null) {
                userData.setAdmin(state.isAdmin());
                usersData.add(userData);
            }
        }
        UserData authorData = userResolver.resolve(roomState.getAuthorId());
        return new RoomData(roomId, roomState.getName(), roomState.getType(), authorData, roomState.getCreatedAt(), usersData);
    }
}

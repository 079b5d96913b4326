/*
 * Keeps chat rooms as RoomState values under a "rooms" settings node, caches them by room id, and
 * returns RoomData views built by the resolver. Each mutating method follows the same path:
 * getRoom returns a deep copy of the cached state, the copy is edited, and writeRoomState persists
 * it, replaces the cache entry and resolves it. getRoom rejects unknown rooms and rooms typed
 * "Deleted". Methods that touch the cache are synchronized on the manager, so edit-and-write
 * sequences do not interleave.
 */
package net.elsaza.live.plugins.messenger.chat;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsOptions;
import net.elsaza.live.StringIds;
import net.elsaza.live.plugins.messenger.data.RoomData;
import net.elsaza.live.plugins.messenger.data.RoomDataResolver;
import net.elsaza.live.plugins.messenger.data.UserData;

public class ChatManager {

    /**
     * Room id to state, filled from settings in the constructor and replaced entry by entry in
     * writeRoomState; the LinkedHashMap keeps load order.
     */
    private final Map<String, RoomState> rooms = new LinkedHashMap<>();

    private final SettingsNode node;

    private final RoomDataResolver resolver;

    public ChatManager(SettingsNode node, RoomDataResolver resolver) {
        this.node = node.cd("rooms");
        this.resolver = resolver;
        initRooms();
    }

    private void initRooms() {
        for (SettingsNode roomNode : node.children()) {
            // Each child's stored value is deserialized as is, so rooms typed "Deleted" are loaded
            // too and are only filtered out when read.
            RoomState data = roomNode.get(RoomState.class);
            String id = roomNode.name();
            rooms.put(id, data);
        }
    }

    public synchronized RoomData createRoom(String roomName, String roomType, UserData author) {
        String id = StringIds.newId();
        RoomState newState = new RoomState();
        newState.setName(roomName);
        newState.setType(roomType);
        newState.setCreatedAt(System.currentTimeMillis());
        // With a null author the room starts with no members and no admin.
        if (author != null) {
            newState.setAuthorId(author.getId());
            newState.addUser(author.getId());
            newState.makeAdmin(author.getId(), true);
        }
        return writeRoomState(id, newState);
    }

    public synchronized RoomData renameRoom(String id, String newName) {
        RoomState newState = getRoom(id);
        newState.setName(newName);
        return writeRoomState(id, newState);
    }

    public synchronized RoomData setRoomType(String roomId, String roomType) {
        RoomState newState = getRoom(roomId);
        newState.setType(roomType);
        return writeRoomState(roomId, newState);
    }

    public synchronized RoomState getRoom(String roomId) {
        RoomState state = rooms.get(roomId);
        // Missing rooms and rooms typed "Deleted" both fail with IllegalArgumentException, whose
        // message is ROOM_NOT_FOUND followed by the id.
        Preconditions.checkArgument(state != null && !"Deleted".equals(state.getType()), MessengerConstants.ROOM_NOT_FOUND + ": %s", roomId);
        // A copy is returned so callers can edit it freely; changes reach the cache only through
        // writeRoomState.
        return state.deepClone();
    }

    public synchronized RoomData getRoomData(String roomId) {
        return this.resolver.resolve(roomId, getRoom(roomId));
    }

    public synchronized RoomData addUser(String roomId, Integer userId) {
        RoomState state = getRoom(roomId);
        state.addUser(userId);
        return writeRoomState(roomId, state);
    }

    public synchronized RoomData removeUser(String roomId, Integer userId) {
        RoomState state = getRoom(roomId);
        state.removeUser(userId);
        return writeRoomState(roomId, state);
    }

    public synchronized RoomData makeAdmin(String roomId, Integer userId, boolean opt) {
        RoomState state = getRoom(roomId);
        state.makeAdmin(userId, opt);
        return writeRoomState(roomId, state);
    }

    public synchronized RoomData writeRoomState(String id, RoomState state) {
        SettingsOptions options = new SettingsOptions();
        options = options.enableLog(false);
        // Logging is switched off only for this write, and the cache entry is replaced only after
        // withOptions returns.
        node.withOptions(options, () -> {
            node.cd(id).set(state);
            return null;
        });
        rooms.put(id, state);
        return resolver.resolve(id, state);
    }

    public Collection<RoomData> roomsVisibleToUser(Integer userId, boolean isSuperUser) {
        Stream<RoomData> rooms = allRooms().stream()
                .filter(r -> !"Deleted".equals(r.getType()));
        if (!isSuperUser) {
            // Non-superusers see only "Global" rooms and rooms that list them as members;
            // superusers see every room not typed "Deleted".
            rooms = rooms.filter(roomData ->
                    "Global".equals(roomData.getType()) ||
                            roomData.isUser(userId));
        }
        return rooms.collect(Collectors.toList());
    }

    public synchronized Set<RoomData> allRooms() {
        Set<String> roomIds = rooms.keySet();
        // Collectors.toSet gives no order guarantee, so the map's insertion order is not carried
        // into the result.
        return roomIds.stream().map(roomId -> this.resolver.resolve(roomId, rooms.get(roomId))).collect(Collectors.toSet());
    }

}

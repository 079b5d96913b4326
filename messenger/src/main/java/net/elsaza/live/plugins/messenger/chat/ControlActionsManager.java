/*
 * Publishes messenger control events such as room created, renamed, deleted or user added into the
 * event lobby, under the type "__messenger_control" and source "messenger", and builds feed items
 * that read them back. Each event is a map started by basicEvent with a fresh uid and createdAt
 * time. Room events then add the logged-in user as sender, the room and the action name.
 * EventUtils.toEvent turns the map into JSON-shaped values before it is entered. Events about a
 * user joining or leaving the messenger carry no room or sender and are flagged broadcast and
 * "__skipstorage".
 */
package net.elsaza.live.plugins.messenger.chat;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.elsaza.live.EventLobby;
import net.elsaza.live.IndexDef;
import net.elsaza.live.Live;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.MainStorageProvider;
import net.elsaza.live.UserDef;
import net.elsaza.live.plugins.feed.api.FeedDef;
import net.elsaza.live.plugins.messenger.data.RoomData;
import net.elsaza.live.plugins.messenger.data.UserData;
import net.elsaza.live.plugins.messenger.data.UserRoomData;
import net.elsaza.live.plugins.messenger.data.UserUpdateInfo;
import net.elsaza.pipes.util.Escapes;

public class ControlActionsManager {

    private static final List<String> INDEX_FIELDS = Collections.singletonList("timestamp");

    /**
     * Event type under which every control event is entered and which both feed items select.
     */
    public static final String CONTROL_ACTION = "__messenger_control";
    /**
     * Key holding the action name, one of the action values in MessengerConstants.
     */
    public static final String ACTION_FIELD = "action";
    public static final String BROADCAST_FIELD = "broadcast";

    private final EventLobby lobby;
    private final LoggedUser loggedUser;

    /**
     * Registers a "timestamp" index for this event type and ensures main storage indexes on uid
     * and on createdAt with room.id, the fields basicEvent stamps and the room feed filters on.
     */
    public ControlActionsManager(Live live) throws Exception {
        lobby = live.engine().getEventLobby();
        loggedUser = live.auth().getLoggedUser();
        live.index().registerIndex(new IndexDef(CONTROL_ACTION, INDEX_FIELDS));
        MainStorageProvider storage = live.engine().getMainStorage();
        storage.ensureIndex(new IndexDef(CONTROL_ACTION, "uid"));
        storage.ensureIndex(new IndexDef(CONTROL_ACTION, "createdAt", "room.id"));
    }

    public void roomCreatedAction(RoomData roomData) {
        lobbyRoomAction(roomData, MessengerConstants.ROOM_CREATED_ACTION);
    }

    public void roomRenamedAction(String oldName, RoomData roomData) {
        // Unlike the shared helpers, this event also carries the previous name under "oldName".
        HashMap<String, Object> map = commonEventFields(roomData, MessengerConstants.ROOM_RENAMED_ACTION);
        map.put("oldName", oldName);
        lobby.enter(CONTROL_ACTION, MessengerConstants.MESSENGER_EVENT_SRC, EventUtils.toEvent(map));
    }

    public void roomArchivedAction(RoomData roomData) {
        lobbyRoomAction(roomData, MessengerConstants.ROOM_ARCHIVED_ACTION);
    }

    public void roomDeletedAction(RoomData roomData) {
        lobbyRoomAction(roomData, MessengerConstants.ROOM_DELETED_ACTION);
    }

    public void roomRestoredAction(RoomData roomData) {
        lobbyRoomAction(roomData, MessengerConstants.ROOM_RESTORED_ACTION);
    }

    public void roomMutedAction(UserRoomData userRoomData) {
        // UserRoomData is accepted where RoomData is expected, so it is stored under "room" with
        // the sender and action.
        HashMap<String, Object> map = commonEventFields(userRoomData, MessengerConstants.ROOM_MUTED_ACTION);
        lobby.enter(CONTROL_ACTION, MessengerConstants.MESSENGER_EVENT_SRC, EventUtils.toEvent(map));
    }

    public void roomFavoriteAction(UserRoomData userRoomData) {
        HashMap<String, Object> map = commonEventFields(userRoomData, MessengerConstants.ROOM_FAVORITE_ACTION);
        lobby.enter(CONTROL_ACTION, MessengerConstants.MESSENGER_EVENT_SRC, EventUtils.toEvent(map));
    }

    public void updateRoomUsersAction(RoomData roomData, List<UserUpdateInfo> addedOrUpdatedUsers, List<UserData> removedUsers) {
        HashMap<String, Object> map = commonEventFields(roomData, MessengerConstants.ROOM_USERS_UPDATED_ACTION);
        // Both lists go into the event as given and are converted with the rest of the map by
        // toEvent.
        map.put("addedOrUpdatedUsers", addedOrUpdatedUsers);
        map.put("removedUsers", removedUsers);
        lobby.enter(CONTROL_ACTION, MessengerConstants.MESSENGER_EVENT_SRC, EventUtils.toEvent(map));
    }

    public void roomUserAddedAction(UserData user, RoomData roomData) {
        lobbyRoomUserAction(roomData, user, MessengerConstants.ROOM_USER_ADDED_ACTION);
    }

    public void roomUserRemovedAction(UserData user, RoomData roomData) {
        lobbyRoomUserAction(roomData, user, MessengerConstants.ROOM_USER_REMOVED_ACTION);
    }

    public void roomUserAdminChangedAction(UserData user, RoomData roomData) {
        lobbyRoomUserAction(roomData, user, MessengerConstants.ROOM_USER_ADMIN_CHANGED_ACTION);
    }

    public void userJoinedMessengerAction(UserData userData) {
        lobbyBroadCastAction(userData, MessengerConstants.USER_JOINED_MESSENGER_ACTION);
    }

    public void userLeftMessengerAction(UserData userData) {
        lobbyBroadCastAction(userData, MessengerConstants.USER_LEFT_MESSENGER_ACTION);
    }

    public FeedDef.FeedItem feedItem() {
        FeedDef.FeedItem item = new FeedDef.FeedItem();
        item.setType(CONTROL_ACTION);
        // Uses createdAt, the field basicEvent stamps on every event, as the feed timestamp.
        item.setTimestamp("createdAt");
        return item;
    }

    public FeedDef.FeedItem feedItem(String roomId) {
        FeedDef.FeedItem item = feedItem();
        // Narrows the feed to one room with a filter on room->id; the id is escaped with
        // Escapes.formatString before it is joined into the filter text.
        item.setFilter("room->id!:" + Escapes.formatString(roomId));
        return item;
    }

    private HashMap<String, Object> commonEventFields(RoomData roomData, String action) {
        // The sender is always the current logged-in user, so the event records the caller's id
        // and display name, not those of the affected user.
        UserDef user = loggedUser.getUser();
        UserData userData = new UserData(user.getId(), user.getDisplayName());
        HashMap<String, Object> map = basicEvent();
        map.put("sender", userData);
        map.put("room", roomData);
        map.put(ACTION_FIELD, action);
        return map;
    }

    private void lobbyRoomAction(RoomData roomData, String action) {
        HashMap<String, Object> map = commonEventFields(roomData, action);
        lobby.enter(CONTROL_ACTION, MessengerConstants.MESSENGER_EVENT_SRC, EventUtils.toEvent(map));
    }

    private void lobbyBroadCastAction(UserData userData, String action) {
        HashMap<String, Object> map = basicEvent();
        map.put("user", userData);
        // Broadcast events carry only the user, with broadcast and __skipstorage set to true, and
        // never a room or sender.
        map.put(BROADCAST_FIELD, true);
        map.put("__skipstorage", true);
        map.put(ACTION_FIELD, action);
        lobby.enter(CONTROL_ACTION, MessengerConstants.MESSENGER_EVENT_SRC, EventUtils.toEvent(map));
    }

    private void lobbyRoomUserAction(RoomData roomData, UserData userData, String action) {
        HashMap<String, Object> map = commonEventFields(roomData, action);
        map.put("user", userData);
        lobby.enter(CONTROL_ACTION, MessengerConstants.MESSENGER_EVENT_SRC, EventUtils.toEvent(map));
    }

    private static HashMap<String, Object> basicEvent() {
        HashMap<String, Object> map = new HashMap<>();
        // A random UUID with its dashes removed, giving 32 hex characters, serves as the event's
        // uid.
        String uid = UUID.randomUUID().toString().replace("-", "");
        map.put("uid", uid);
        // Wall-clock milliseconds; this createdAt is the feed timestamp and an indexed storage
        // field.
        map.put("createdAt", System.currentTimeMillis());
        return map;
    }

}

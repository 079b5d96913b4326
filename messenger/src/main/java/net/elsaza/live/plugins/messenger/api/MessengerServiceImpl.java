package net.elsaza.live.plugins.messenger.api;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.elsaza.live.Live;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.QueryRequest;
import net.elsaza.live.QueryResponse;
import net.elsaza.live.UserDef;
import net.elsaza.live.plugins.feed.api.FeedDef;
import net.elsaza.live.plugins.feed.api.FeedHelpers;
import net.elsaza.live.plugins.feed.api.FeedService;
import net.elsaza.live.plugins.messenger.chat.ChatManager;
import net.elsaza.live.plugins.messenger.chat.ControlActionsManager;
import net.elsaza.live.plugins.messenger.chat.EventUtils;
import net.elsaza.live.plugins.messenger.chat.MessagesManager;
import net.elsaza.live.plugins.messenger.chat.MessengerConstants;
import net.elsaza.live.plugins.messenger.chat.RoomState;
import net.elsaza.live.plugins.messenger.chat.UserRoomSettingsManager;
import net.elsaza.live.plugins.messenger.chat.UserRoomState;
import net.elsaza.live.plugins.messenger.connections.MessengerConnectionListener;
import net.elsaza.live.plugins.messenger.connections.MessengerConnectionsRegistry;
import net.elsaza.live.plugins.messenger.connections.UserConnection;
import net.elsaza.live.plugins.messenger.data.MessengerRoomTypes;
import net.elsaza.live.plugins.messenger.data.RoomData;
import net.elsaza.live.plugins.messenger.data.UserData;
import net.elsaza.live.plugins.messenger.data.UserDataResolver;
import net.elsaza.live.plugins.messenger.data.UserMessage;
import net.elsaza.live.plugins.messenger.data.UserRoomData;
import net.elsaza.live.plugins.messenger.data.UserUpdateInfo;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;

/**
 * The messenger as the current user sees it: checks who may do what, then hands the work to the
 * managers and tells the rooms' members through control actions. Errors are thrown as exceptions
 * whose message is one of the names in {@link MessengerConstants}.
 */
public class MessengerServiceImpl implements MessengerService {
    private final Live live;
    private final LoggedUser loggedUser;
    private final ChatManager chatManager;
    private final MessagesManager messagesManager;
    private final ControlActionsManager controlActionsManager;
    private final MessengerEventFilters eventFilters;
    private final MessengerConnectionsRegistry connectionsRegistry;
    private final UserRoomSettingsManager userRoomSettingsManager;
    private final UserDataResolver userDataResolver;

    public MessengerServiceImpl(Live live,
                                ChatManager chatManager,
                                MessagesManager messagesManager,
                                ControlActionsManager controlActionsManager,
                                MessengerEventFilters eventFilters,
                                MessengerConnectionsRegistry connectionsRegistry,
                                UserRoomSettingsManager userRoomSettingsManager,
                                UserDataResolver userDataResolver) {
        this.live = live;
        this.loggedUser = live.auth().getLoggedUser();
        this.chatManager = chatManager;
        this.messagesManager = messagesManager;
        this.controlActionsManager = controlActionsManager;
        this.eventFilters = eventFilters;
        this.connectionsRegistry = connectionsRegistry;
        this.userRoomSettingsManager = userRoomSettingsManager;
        this.userDataResolver = userDataResolver;
        ensureGlobalRoom();
    }

    /**
     * Every messenger has one global room, seen by all users and owned by none.
     */
    private void ensureGlobalRoom() {
        boolean exists = chatManager.allRooms().stream()
                .anyMatch(room -> MessengerRoomTypes.GLOBAL_ROOM.equals(room.getType()));
        if (!exists) {
            chatManager.createRoom(MessengerConstants.GLOBALROOM_NAME, MessengerRoomTypes.GLOBAL_ROOM, null);
        }
    }

    // ------------------------------------------------------------------ other plugins

    /**
     * Events of the given type are added to the global feed of every user; closing the answer
     * takes them out again.
     */
    @Override
    public AutoCloseable registerEventTypeFilter(@NotNull String type) {
        MessengerEventFilters.EventFilter filter = new MessengerEventFilters.EventFilter(type);
        eventFilters.registerEventFilter(filter);
        return () -> eventFilters.removeEventFilter(filter);
    }

    // ------------------------------------------------------------------ permissions

    /**
     * Whether the current user may read and write in the room: a room not deleted that is the
     * global room or has the user as member, or any room for a superuser.
     */
    public boolean hasPermission(String roomId) {
        UserDef user = loggedUser.getUser();
        if (user == null || roomId == null) return false;
        return chatManager.roomsVisibleToUser(user.getId(), user.isSuperuser()).stream()
                .anyMatch(room -> roomId.equals(room.getId()));
    }

    /**
     * Whether the current user may change the room: a superuser, or an admin of the room.
     */
    public boolean isRoomAdmin(String roomId) {
        UserDef user = loggedUser.getUser();
        if (user == null || !roomExists(roomId)) return false;
        return user.isSuperuser() || chatManager.getRoom(roomId).isAdmin(user.getId());
    }

    // ------------------------------------------------------------------ messages

    public UserMessage sendMessage(String roomId, String message) throws Exception {
        currentUser();
        room(roomId);
        return messagesManager.send(roomId, message);
    }

    /**
     * Only the author may change a message.
     */
    public UserMessage updateMessage(UserMessage message) throws Exception {
        UserDef user = currentUser();
        return messagesManager.update(message, false, user.getId());
    }

    /**
     * The author, an admin of the room or a superuser may delete a message.
     */
    public UserMessage deleteMessage(String roomId, String messageId) throws Exception {
        UserDef user = currentUser();
        RoomState state = room(roomId);
        boolean allowDifferentAuthor = user.isSuperuser() || state.isAdmin(user.getId());
        return messagesManager.deleteById(messageId, allowDifferentAuthor, user.getId());
    }

    // ------------------------------------------------------------------ rooms

    /**
     * A new active room with the current user as its author, only member and admin. The name
     * must be given and unused by the other rooms not deleted (ignoring case and outer spaces).
     */
    public synchronized RoomData createRoom(String name) throws Exception {
        UserDef user = currentUser();
        String roomName = checkRoomName(name, null);
        RoomData room = chatManager.createRoom(roomName, MessengerRoomTypes.ACTIVE_ROOM, userData(user));
        controlActionsManager.roomCreatedAction(room);
        return room;
    }

    public synchronized RoomData renameRoom(String roomId, String newName) throws Exception {
        currentUser();
        RoomState state = room(roomId);
        checkNotGlobal(state, MessengerConstants.CANNOT_UPDATE_GLOBAL_ROOM);
        String roomName = checkRoomName(newName, roomId);
        String oldName = state.getName();
        RoomData room = chatManager.renameRoom(roomId, roomName);
        controlActionsManager.roomRenamedAction(oldName, room);
        return room;
    }

    public synchronized void archiveRoom(String roomId) throws Exception {
        currentUser();
        checkNotGlobal(room(roomId), MessengerConstants.CANNOT_UPDATE_GLOBAL_ROOM);
        RoomData room = chatManager.setRoomType(roomId, MessengerRoomTypes.ARCHIVED_ROOM);
        controlActionsManager.roomArchivedAction(room);
    }

    public synchronized void restoreRoom(String roomId) throws Exception {
        currentUser();
        checkNotGlobal(room(roomId), MessengerConstants.CANNOT_UPDATE_GLOBAL_ROOM);
        RoomData room = chatManager.setRoomType(roomId, MessengerRoomTypes.ACTIVE_ROOM);
        controlActionsManager.roomRestoredAction(room);
    }

    /**
     * The room is kept, marked deleted: it is found no more, and its members are told.
     */
    public synchronized void deleteRoom(String roomId) throws Exception {
        currentUser();
        checkNotGlobal(room(roomId), MessengerConstants.CANNOT_DELETE_GLOBAL_ROOM);
        RoomData room = chatManager.setRoomType(roomId, MessengerRoomTypes.DELETED_ROOM);
        controlActionsManager.roomDeletedAction(room);
    }

    /**
     * The current user leaves the room; the last admin of a room can't.
     */
    public synchronized void leaveRoom(String roomId) throws Exception {
        UserDef user = currentUser();
        RoomState state = room(roomId);
        checkNotGlobal(state, MessengerConstants.CANNOT_LEAVE_GLOBAL_ROOM);
        checkMember(state, user.getId());
        if (state.isUniqueAdmin(user.getId()))
            throw new Exception(MessengerConstants.ROOM_HAS_NO_ADMIN);
        RoomData room = chatManager.removeUser(roomId, user.getId());
        controlActionsManager.roomUserRemovedAction(userData(user), room);
    }

    public synchronized void addUser(String roomId, Integer userId) throws Exception {
        currentUser();
        RoomState state = room(roomId);
        checkNotGlobal(state, MessengerConstants.CANNOT_UPDATE_GLOBAL_ROOM);
        UserData user = resolveUser(userId);
        if (state.isUser(userId))
            return;
        RoomData room = chatManager.addUser(roomId, userId);
        controlActionsManager.roomUserAddedAction(user, room);
    }

    /**
     * Takes a member out of the room; the last admin can't be taken out.
     */
    public synchronized void removeUser(String roomId, Integer userId) throws Exception {
        currentUser();
        RoomState state = room(roomId);
        checkNotGlobal(state, MessengerConstants.CANNOT_UPDATE_GLOBAL_ROOM);
        checkMember(state, userId);
        if (state.isUniqueAdmin(userId))
            throw new Exception(MessengerConstants.ROOM_HAS_NO_ADMIN);
        RoomData room = chatManager.removeUser(roomId, userId);
        controlActionsManager.roomUserRemovedAction(knownUser(userId), room);
    }

    /**
     * Adds the given users (or changes their admin flag when they are members already) and takes
     * out the others, all at once: the room must keep an admin.
     */
    public synchronized void updateRoomUsers(String roomId, List<UserData> usersToAddOrUpdate,
                                             List<Integer> usersToRemove) throws Exception {
        currentUser();
        RoomState state = room(roomId);
        checkNotGlobal(state, MessengerConstants.CANNOT_UPDATE_GLOBAL_ROOM);
        if (usersToAddOrUpdate.isEmpty() && usersToRemove.isEmpty())
            throw new Exception(MessengerConstants.USERS_LIST_EMPTY);

        List<UserUpdateInfo> addedOrUpdated = new ArrayList<>();
        for (UserData data : usersToAddOrUpdate) {
            UserData user = resolveUser(data.getId());
            boolean isNew = state.addUser(user.getId());
            state.makeAdmin(user.getId(), data.isAdmin());
            UserUpdateInfo info = new UserUpdateInfo(user, isNew);
            info.setAdmin(data.isAdmin());
            addedOrUpdated.add(info);
        }

        List<UserData> removed = new ArrayList<>();
        for (Integer userId : usersToRemove) {
            if (userId != null && state.removeUser(userId))
                removed.add(knownUser(userId));
        }

        if (!state.hasAdmin())
            throw new Exception(MessengerConstants.ROOM_HAS_NO_ADMIN);

        RoomData room = chatManager.writeRoomState(roomId, state);
        controlActionsManager.updateRoomUsersAction(room, addedOrUpdated, removed);
    }

    public synchronized void makeRoomAdmin(String roomId, Integer userId) throws Exception {
        currentUser();
        RoomState state = room(roomId);
        checkNotGlobal(state, MessengerConstants.CANNOT_UPDATE_GLOBAL_ROOM);
        checkMember(state, userId);
        RoomData room = chatManager.makeAdmin(roomId, userId, true);
        controlActionsManager.roomUserAdminChangedAction(memberOf(room, userId), room);
    }

    /**
     * Takes the admin flag from a member; the last admin keeps it.
     */
    public synchronized void removeRoomAdmin(String roomId, Integer userId) throws Exception {
        currentUser();
        RoomState state = room(roomId);
        checkNotGlobal(state, MessengerConstants.CANNOT_UPDATE_GLOBAL_ROOM);
        checkMember(state, userId);
        if (!state.isAdmin(userId))
            throw new Exception(MessengerConstants.USER_NOT_ROOM_ADMIN);
        if (state.isUniqueAdmin(userId))
            throw new Exception(MessengerConstants.ROOM_HAS_NO_ADMIN);
        RoomData room = chatManager.makeAdmin(roomId, userId, false);
        controlActionsManager.roomUserAdminChangedAction(memberOf(room, userId), room);
    }

    // ------------------------------------------------------------------ per user

    public void setRoomIsMuted(String roomId, boolean muted) throws Exception {
        UserDef user = currentUser();
        room(roomId);
        UserRoomState state = userRoomSettingsManager.setRoomMuted(user.getId(), roomId, muted);
        controlActionsManager.roomMutedAction(new UserRoomData(chatManager.getRoomData(roomId), state));
    }

    public void setRoomIsFavorite(String roomId, boolean favorite) throws Exception {
        UserDef user = currentUser();
        room(roomId);
        UserRoomState state = userRoomSettingsManager.setRoomFavorite(user.getId(), roomId, favorite);
        controlActionsManager.roomFavoriteAction(new UserRoomData(chatManager.getRoomData(roomId), state));
    }

    public void setLastRead(String roomId, UserRoomData.LastReadData data) throws Exception {
        UserDef user = currentUser();
        room(roomId);
        if (data == null)
            throw new IllegalArgumentException("The last read message must be given.");
        userRoomSettingsManager.setLastRead(user.getId(), roomId, data);
    }

    /**
     * The rooms the current user sees, with the user's settings of each: the global room first,
     * then the others from the oldest.
     */
    public List<UserRoomData> listRooms() {
        UserDef user = loggedUser.getUser();
        if (user == null) return new ArrayList<>();
        return visibleRooms(user).stream()
                .sorted(Comparator.comparing((RoomData room) -> !MessengerRoomTypes.GLOBAL_ROOM.equals(room.getType()))
                        .thenComparing(room -> room.createdAt() != null ? room.createdAt() : 0L)
                        .thenComparing(RoomData::getId))
                .map(room -> new UserRoomData(room, userRoomSettingsManager.getUserRoomState(user.getId(), room.getId())))
                .collect(Collectors.toList());
    }

    /**
     * The users with an open messenger feed, once each.
     */
    public List<UserData> onlineUsers() {
        return connectionsRegistry.registeredUsers();
    }

    // ------------------------------------------------------------------ feeds

    /**
     * Publishes the new messages and actions of all rooms the user sees, and the events of the
     * types other plugins registered, each batch filtered for the user.
     */
    public List<QueryResponse> feed(String host) throws Exception {
        UserDef user = currentUser();
        return registerFeed(host, user, globalFeed(user));
    }

    /**
     * Publishes the new messages and actions of one room, and the events of the room's own feed
     * items, filtered for the user.
     */
    public List<QueryResponse> feed(String roomId, String host) throws Exception {
        UserDef user = currentUser();
        return registerFeed(host, user, roomFeed(roomId, room(roomId), user));
    }

    /**
     * Up to count messages and actions of the room before the cursor (a timestamp; none: now),
     * the newest first.
     */
    public List<Map<String, Object>> scrollSync(String roomId, int count, Long cursor, String host) throws Exception {
        UserDef user = currentUser();
        FeedDef feed = roomFeed(roomId, room(roomId), user);
        int limit = Math.max(1, count);
        List<Map<String, Object>> events = FeedHelpers.sync(live.engine(), host, feedService().windowQuery(feed, limit, cursor));
        return events.stream()
                .map(LinkedHashMap::new)
                .filter(event -> inRoom(event, roomId, feed))
                .filter(event -> eventFilters.filterEvent(user.getId(), user.isSuperuser(), event))
                .sorted(Comparator.comparingDouble(MessengerServiceImpl::timestampOf).reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * The messages of others in the room after the one the user read last, counting up to the
     * limit (none when not positive).
     */
    public Integer countUnread(String roomId, int limit, String host) throws Exception {
        UserDef user = currentUser();
        room(roomId);
        UserRoomState.LastReadState lastRead = userRoomSettingsManager.getUserRoomState(user.getId(), roomId).lastReadState();
        FeedDef feed = new FeedDef();
        feed.addItem(messagesManager.feedItem(roomId));
        feed.setDescription("Messenger unread messages of room " + roomId);
        List<Map<String, Object>> events = FeedHelpers.sync(live.engine(), host,
                feedService().windowQuery(feed, partial(limit), lastRead.getTimestamp(), null));
        long count = events.stream()
                .filter(event -> roomId.equals(roomIdOf(event)))
                .filter(event -> isUnread(event, lastRead, user))
                .count();
        return (int) (limit > 0 ? Math.min(count, limit) : count);
    }

    /**
     * For each room the user sees: {"roomId": id, "count": unread messages}, counting up to the
     * limit in each room.
     */
    public List<Map<String, Object>> countUnreadByRoom(int limit, String host) throws Exception {
        UserDef user = currentUser();
        Collection<RoomData> rooms = visibleRooms(user);
        Map<String, UserRoomState.LastReadState> lastReads = new LinkedHashMap<>();
        Long since = null;
        boolean fromStart = false;
        for (RoomData room : rooms) {
            UserRoomState.LastReadState lastRead = userRoomSettingsManager.getUserRoomState(user.getId(), room.getId()).lastReadState();
            lastReads.put(room.getId(), lastRead);
            if (lastRead.getTimestamp() == null)
                fromStart = true;
            else if (since == null || lastRead.getTimestamp() < since)
                since = lastRead.getTimestamp();
        }

        Map<String, Long> counts = new LinkedHashMap<>();
        lastReads.keySet().forEach(id -> counts.put(id, 0L));
        if (!lastReads.isEmpty()) {
            FeedDef feed = new FeedDef();
            feed.addItem(messagesManager.feedItem());
            feed.setDescription("Messenger unread messages");
            List<Map<String, Object>> events = FeedHelpers.sync(live.engine(), host,
                    feedService().windowQuery(feed, Integer.MAX_VALUE, fromStart ? null : since, null));
            for (Map<String, Object> event : events) {
                String roomId = roomIdOf(event);
                UserRoomState.LastReadState lastRead = lastReads.get(roomId);
                if (lastRead != null && isUnread(event, lastRead, user))
                    counts.merge(roomId, 1L, Long::sum);
            }
        }

        List<Map<String, Object>> answer = new ArrayList<>();
        counts.forEach((roomId, count) -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("roomId", roomId);
            item.put("count", (int) (limit > 0 ? Math.min(count, limit) : count));
            answer.add(item);
        });
        return answer;
    }

    /**
     * The unread messages of all rooms the user sees, counting up to the limit.
     */
    public Integer countUnread(int limit, String host) throws Exception {
        long total = 0;
        for (Map<String, Object> item : countUnreadByRoom(limit, host))
            total += ((Number) item.get("count")).longValue();
        return (int) (limit > 0 ? Math.min(total, limit) : total);
    }

    private List<QueryResponse> registerFeed(String host, UserDef user, FeedDef feed) throws Exception {
        UserConnection connection = new UserConnection(host, userData(user), user.isSuperuser());
        QueryRequest request = feedService().realtimeQuery(feed);
        return live.engine().registerBayeuxQueries(host,
                channel -> new MessengerConnectionListener(channel, connection, connectionsRegistry, eventFilters),
                request);
    }

    private FeedDef globalFeed(UserDef user) {
        FeedDef feed = new FeedDef();
        feed.addItem(messagesManager.feedItem());
        feed.addItem(controlActionsManager.feedItem());
        for (MessengerEventFilters.EventFilter filter : eventFilters.getEventFilters())
            feed.addItem(new FeedDef.FeedItem(filter.getType(), null, filter.getTimestamp()));
        feed.setDescription("Messenger feed of user " + user.getUsername());
        return feed;
    }

    private FeedDef roomFeed(String roomId, RoomState state, UserDef user) {
        FeedDef feed = new FeedDef();
        feed.addItem(messagesManager.feedItem(roomId));
        feed.addItem(controlActionsManager.feedItem(roomId));
        if (state.getFeedItems() != null) {
            for (RoomState.RoomFeedItem item : state.getFeedItems())
                feed.addItem(item.toFeedItem());
        }
        feed.setDescription("Messenger feed of room " + state.getName() + " for user " + user.getUsername());
        return feed;
    }

    private FeedService feedService() {
        FeedService service = live.system().getPluginService(FeedService.class);
        if (service == null)
            throw new IllegalStateException("The feed plugin is not loaded.");
        return service;
    }

    // ------------------------------------------------------------------ helpers

    private UserDef currentUser() throws Exception {
        UserDef user = loggedUser.getUser();
        if (user == null || user.getId() == null)
            throw new Exception(MessengerConstants.USER_NOT_FOUND_MSG);
        return user;
    }

    private static UserData userData(UserDef user) {
        return new UserData(user.getId(), user.getDisplayName());
    }

    private Collection<RoomData> visibleRooms(UserDef user) {
        return chatManager.roomsVisibleToUser(user.getId(), user.isSuperuser());
    }

    private boolean roomExists(String roomId) {
        try {
            room(roomId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A copy of the state of a room not deleted.
     */
    private RoomState room(String roomId) throws Exception {
        if (roomId == null)
            throw new Exception(MessengerConstants.ROOM_NOT_FOUND);
        try {
            return chatManager.getRoom(roomId);
        } catch (IllegalArgumentException e) {
            throw new Exception(MessengerConstants.ROOM_NOT_FOUND, e);
        }
    }

    private static void checkNotGlobal(RoomState state, String error) throws Exception {
        if (MessengerRoomTypes.GLOBAL_ROOM.equals(state.getType()))
            throw new Exception(error);
    }

    private static void checkMember(RoomState state, Integer userId) throws Exception {
        if (userId == null || !state.isUser(userId))
            throw new Exception(MessengerConstants.USER_NOT_MEMBER_OF_ROOM);
    }

    private UserData resolveUser(Integer userId) throws Exception {
        UserData user = userId != null ? userDataResolver.resolve(userId) : null;
        if (user == null)
            throw new Exception(MessengerConstants.USER_NOT_FOUND_MSG);
        return user;
    }

    /**
     * The user's data, or only the id when the user is no more.
     */
    private UserData knownUser(Integer userId) {
        UserData user = userDataResolver.resolve(userId);
        return user != null ? user : new UserData(userId, null);
    }

    private UserData memberOf(RoomData room, Integer userId) {
        if (room.getUsers() != null) {
            for (UserData user : room.getUsers())
                if (Objects.equals(user.getId(), userId))
                    return user;
        }
        return knownUser(userId);
    }

    /**
     * The name trimmed, given and used by no other room that is not deleted.
     */
    private String checkRoomName(String name, String exceptRoomId) throws Exception {
        if (Strings.isNullOrEmpty(name) || name.trim().isEmpty())
            throw new Exception(MessengerConstants.ROOM_NAME_REQUIRED);
        String trimmed = name.trim();
        boolean used = chatManager.allRooms().stream()
                .filter(room -> !MessengerRoomTypes.DELETED_ROOM.equals(room.getType()))
                .filter(room -> !room.getId().equals(exceptRoomId))
                .anyMatch(room -> room.getName() != null && room.getName().trim().equalsIgnoreCase(trimmed));
        if (used)
            throw new Exception(MessengerConstants.ROOM_NAME_ALREADY_EXISTS);
        return trimmed;
    }

    private static int partial(int limit) {
        return limit > 0 ? limit : Integer.MAX_VALUE;
    }

    /**
     * Whether an event of a room feed belongs to the room: messages and actions name it; the
     * events of the room's own feed items are kept as their filters chose them.
     */
    private static boolean inRoom(Map<String, Object> event, String roomId, FeedDef feed) {
        Object type = event.get("__type");
        if (MessagesManager.MESSAGE.equals(type) || ControlActionsManager.CONTROL_ACTION.equals(type))
            return roomId.equals(roomIdOf(event));
        return feed.getItems().stream().anyMatch(item -> Objects.equals(item.getType(), type));
    }

    private static boolean isUnread(Map<String, Object> event, UserRoomState.LastReadState lastRead, UserDef user) {
        if (Objects.equals(authorIdOf(event), user.getId()))
            return false;
        Long lastTimestamp = lastRead.getTimestamp();
        if (lastTimestamp == null)
            return true;
        double timestamp = timestampOf(event);
        if (timestamp != lastTimestamp)
            return timestamp > lastTimestamp;
        return lastRead.getUid() != null && !lastRead.getUid().equals(event.get("uid"));
    }

    private static String roomIdOf(Map<String, Object> event) {
        RoomData room = EventUtils.fromEvent(event.get("room"), RoomData.class);
        return room != null ? room.getId() : null;
    }

    private static Integer authorIdOf(Map<String, Object> event) {
        UserData author = EventUtils.fromEvent(event.get("author"), UserData.class);
        return author != null ? author.getId() : null;
    }

    private static double timestampOf(Map<String, Object> event) {
        Double timestamp = Type.NUMBER.cast(event.get("createdAt"));
        if (timestamp == null)
            timestamp = Type.NUMBER.cast(event.get("timestamp"));
        return timestamp != null ? timestamp : 0d;
    }
}

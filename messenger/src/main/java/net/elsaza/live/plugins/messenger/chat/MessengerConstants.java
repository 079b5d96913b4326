/*
 * Shared string constants for the messenger: the event source name, the action names written into
 * control events, and error codes.
 */
package net.elsaza.live.plugins.messenger.chat;

public class MessengerConstants {
    public static final String GLOBALROOM_NAME = "Global Room";

    /**
     * Source argument passed to lobby.enter for both message and control events.
     */
    public static final String MESSENGER_EVENT_SRC = "messenger";

    /**
     * Values stored under the "action" field of "__messenger_control" events by
     * ControlActionsManager.
     */
    public static final String ROOM_CREATED_ACTION = "room_created";
    public static final String ROOM_RENAMED_ACTION = "room_renamed";
    public static final String ROOM_USERS_UPDATED_ACTION = "room_users_updated";
    public static final String ROOM_USER_ADDED_ACTION = "room_user_added";
    public static final String ROOM_USER_REMOVED_ACTION = "room_user_removed";
    public static final String ROOM_ARCHIVED_ACTION = "room_archived";
    public static final String ROOM_DELETED_ACTION = "room_deleted";
    public static final String ROOM_RESTORED_ACTION = "room_restored";
    public static final String ROOM_USER_ADMIN_CHANGED_ACTION = "room_user_admin_changed";

    /**
     * Actions for broadcast events, which carry a user instead of a room.
     */
    public static final String USER_JOINED_MESSENGER_ACTION = "user_joined_messenger";
    public static final String USER_LEFT_MESSENGER_ACTION = "user_left_messenger";

    /**
     * Per-user room actions, sent with UserRoomData in the room field.
     */
    public static final String ROOM_MUTED_ACTION = "room_muted";
    public static final String ROOM_FAVORITE_ACTION = "room_favorite";

    /**
     * Error codes; ROOM_NOT_FOUND, followed by the room id, forms the message of getRoom's
     * argument check in ChatManager.
     */
    public static final String USER_NOT_FOUND_MSG = "USER_NOT_FOUND_MSG";
    public static final String USER_NOT_MEMBER_OF_ROOM = "USER_NOT_MEMBER_OF_ROOM";
    public static final String USER_NOT_ROOM_ADMIN = "USER_NOT_ROOM_ADMIN";
    public static final String ROOM_HAS_NO_ADMIN = "ROOM_HAS_NO_ADMIN";
    public static final String ROOM_NOT_FOUND = "ROOM_NOT_FOUND";
    public static final String USERS_LIST_EMPTY = "USERS_LIST_EMPTY";
    public static final String CANNOT_LEAVE_GLOBAL_ROOM = "CANNOT_LEAVE_GLOBAL_ROOM";
    public static final String CANNOT_UPDATE_GLOBAL_ROOM = "CANNOT_UPDATE_GLOBAL_ROOM";
    public static final String CANNOT_DELETE_GLOBAL_ROOM = "CANNOT_DELETE_GLOBAL_ROOM";
    public static final String ROOM_NAME_REQUIRED = "ROOM_NAME_REQUIRED";
    public static final String ROOM_NAME_ALREADY_EXISTS = "ROOM_NAME_ALREADY_EXISTS";
}

/*
 * Holds the string values a room's type may take.
 */
package net.elsaza.live.plugins.messenger.data;

public class MessengerRoomTypes {
    public static final String GLOBAL_ROOM = "Global";
    public static final String ARCHIVED_ROOM = "Archived";
    public static final String ACTIVE_ROOM = "Active";
    public static final String DELETED_ROOM = "Deleted";
}

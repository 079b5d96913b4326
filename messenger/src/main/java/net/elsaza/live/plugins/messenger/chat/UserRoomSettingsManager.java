/*
 * Keeps each user's per-room preferences (muted, favorite, last-read position) as UserRoomState
 * objects in the settings tree under "user-config", keyed by user id and then room id. Every
 * setter reads the current state, changes one part and writes the whole object back. A missing
 * state is created on first read, seeded from a last-read timestamp stored under the user's
 * private "ui" settings. The public methods are synchronized, so each read-modify-write runs as
 * one step against other callers of the same manager.
 */
package net.elsaza.live.plugins.messenger.chat;

import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsOptions;
import net.elsaza.live.SettingsRoot;
import net.elsaza.live.plugins.messenger.data.UserRoomData;

public class UserRoomSettingsManager {
    /**
     * The prefix and suffix wrap a room id to form the older last-read key, e.g. room "abc" gives
     * "messages/abc/lastRead".
     */
    private static final String LASTREAD_PREFIX = "messages/";
    private static final String LASTREAD_SUFFIX = "/lastRead";
    /**
     * Base node "user-config" under the settings home; states sit below it at <userId>/<roomId>.
     */
    private final SettingsNode nodeSettings;
    private final SettingsRoot rootSettings;

    public UserRoomSettingsManager(SettingsRoot rootSettings) {
        this.rootSettings = rootSettings;
        this.nodeSettings = this.rootSettings.home().cd("user-config");
    }

    public synchronized UserRoomState setRoomMuted(Integer userId, String roomId, boolean opt) {
        UserRoomState userRoomState = getUserRoomState(userId, roomId);
        userRoomState.setMuted(opt);
        return writeUserRoomState(userId, roomId, userRoomState);
    }

    public synchronized UserRoomState setRoomFavorite(Integer userId, String roomId, boolean opt) {
        UserRoomState userRoomState = getUserRoomState(userId, roomId);
        userRoomState.setFavorite(opt);
        return writeUserRoomState(userId, roomId, userRoomState);
    }

    /**
     * Never returns null: an absent entry is created, stored and returned, so a plain read can
     * also write to settings.
     */
    public synchronized UserRoomState getUserRoomState(Integer userId, String roomId) {
        UserRoomState state = nodeSettings.cd(userId.toString()).cd(roomId).get(UserRoomState.class);
        if (state != null) {
            return state;
        }
        return addRoomToUserConfig(userId, roomId);
    }


    /**
     * Copies both the timestamp and the uid from the given data, replacing any earlier values.
     */
    public synchronized UserRoomState setLastRead(Integer userId, String roomId, UserRoomData.LastReadData data) {
        UserRoomState userRoomState = getUserRoomState(userId, roomId);
        userRoomState.lastReadState().setTimestamp(data.getTimestamp());
        userRoomState.lastReadState().setUid(data.getUid());
        return writeUserRoomState(userId, roomId, userRoomState);
    }

    /**
     * Builds a default state (not muted, not favorite) and stores it at once, so later reads find
     * it instead of consulting the older key again. The lock is already held when this is called
     * from getUserRoomState.
     */
    private synchronized UserRoomState addRoomToUserConfig(Integer userId, String roomId) {
        Long oldLastReadTimestamp = getOldLastReadTimestampTicket(userId, roomId);
        UserRoomState userRoomState = new UserRoomState(roomId);
        // With no older value, the timestamp stays as lastReadState() first creates it.
        if (oldLastReadTimestamp != null) {
            userRoomState.lastReadState().setTimestamp(oldLastReadTimestamp);
        }
        writeUserRoomState(userId, roomId, userRoomState);
        return userRoomState;
    }

    /**
     * Returns the same state object it was given, so setters can return the stored value directly.
     */
    private UserRoomState writeUserRoomState(Integer userId, String roomId, UserRoomState state) {
        SettingsOptions options = new SettingsOptions();
        // enableLog returns the options to use, so the result has to be reassigned; the write then
        // runs through withOptions with logging turned off.
        options = options.enableLog(false);
        nodeSettings.withOptions(options, () -> {
            nodeSettings.cd(userId.toString()).cd(roomId).set(state);
            return null;
        });
        return state;
    }

    private Long getOldLastReadTimestampTicket(Integer userId, String roomId) {
        String path = LASTREAD_PREFIX + roomId + LASTREAD_SUFFIX;
        return rootSettings.privateUser(userId).cd("ui").cd(path).get(Long.class);
    }
}

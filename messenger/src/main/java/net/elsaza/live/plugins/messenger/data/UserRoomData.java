/*
 * Joins a room's shared data with one user's own settings for it, giving the room fields plus
 * favorite, muted and last-read values.
 */
package net.elsaza.live.plugins.messenger.data;

import net.elsaza.live.plugins.messenger.chat.UserRoomState;

public class UserRoomData extends RoomData {
    private boolean favorite = false;
    private boolean muted = false;
    private LastReadData lastRead;

    /**
     * With a null state the flags stay false and lastReadData() returns null.
     */
    public UserRoomData(RoomData roomData, UserRoomState userRoomState) {
        super(roomData.getId(), roomData.getName(), roomData.getType(), roomData.getAuthor(), roomData.createdAt(), roomData.getUsers());
        if (userRoomState != null) {
            this.favorite = userRoomState.isFavorite();
            this.muted = userRoomState.isMuted();
            // Copies the current uid and timestamp, so later changes to the state do not change
            // this object.
            this.lastRead = new LastReadData(userRoomState.lastReadState());
        }
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isMuted() {
        return muted;
    }

    public LastReadData lastReadData() {
        return lastRead;
    }

    public static class LastReadData {
        private String uid;
        private Long timestamp;

        public LastReadData(UserRoomState.LastReadState state) {
            this.uid = state.getUid();
            this.timestamp = state.getTimestamp();
        }

        public String getUid() {
            return uid;
        }

        public Long getTimestamp() {
            return timestamp;
        }
    }
}

/*
 * Holds one user's preferences for one room: favorite and muted flags plus a nested last-read
 * position made of a message uid and a timestamp. UserRoomSettingsManager reads and writes whole
 * instances of it. The last-read part is created lazily and then kept, so changes made through
 * lastReadState() stay in this object.
 */
package net.elsaza.live.plugins.messenger.chat;

public class UserRoomState {

    private String roomId;
    /**
     * Both flags start false, which is the state a room gets before the user changes anything.
     */
    private boolean favorite = false;
    private boolean muted = false;
    private Long lastTimestampRead;
    private LastReadState lastRead;

    public UserRoomState(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Never returns null; the object is built on the first call with a null uid, and every later
     * call returns that same instance, so its setters update this state.
     */
    public LastReadState lastReadState() {
        if (lastRead == null) {
            lastRead = new LastReadState(null, lastTimestampRead);
        }
        return lastRead;
    }

    /**
     * A mutable pair in which either part may be null until a read position is recorded.
     */
    public static class LastReadState {
        private String uid;
        private Long timestamp;

        public LastReadState(String uid, Long timestamp) {
            this.uid = uid;
            this.timestamp = timestamp;
        }

        public String getUid() {
            return uid;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
        }
    }
}

/*
 * Represents one chat message with its id, room, author, text and times. Both times are set when
 * the object is built, and an edit replaces the text only through the sanitizer.
 */
package net.elsaza.live.plugins.messenger.data;

public class UserMessage {

    private final String uid;
    private final RoomData room;
    private final UserData author;
    private String message;
    private Boolean edited;
    private long createdAt;
    /**
     * Both times start equal to the current time in milliseconds.
     */
    private long timestamp;
    private String timeZone;

    public UserMessage(String uid, RoomData room, UserData author, String message) {
        // The time zone stays null with this constructor.
        this(uid, room, author, message, null);
    }

    public UserMessage(String uid, RoomData room, UserData author, String message, String timeZone) {
        this.uid = uid;
        this.room = room;
        this.author = author;
        this.message = message;
        this.timestamp = System.currentTimeMillis();
        this.createdAt = this.timestamp;
        this.timeZone = timeZone;
    }

    public String getUid() {
        return uid;
    }

    public RoomData getRoom() {
        return room;
    }

    public String getMessage() {
        return message;
    }

    public UserData getAuthor() {
        return author;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Only the text is taken from the other message, after sanitizing; uid, room, author and both
     * times stay the same. The edited flag is null until the first edit.
     */
    public void updateFrom(UserMessage other, MessageSanitizer sanitizer) {
        this.message = sanitizer.sanitize(other.getMessage());
        this.edited = true;
    }
}

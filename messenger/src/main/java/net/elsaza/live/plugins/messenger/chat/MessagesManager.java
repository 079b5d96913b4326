/*
 * Sends, edits and deletes chat messages stored as "__message" events on behalf of the logged-in
 * user. send enters a new message with a fresh uid. update and deleteById first fetch the stored
 * event by uid with a one-row storage query. They then check that the caller wrote it, unless a
 * different author is allowed, and enter a follow-up event tagged "__overwrite" or "__delete" on
 * uid. Message text passes through the sanitizer both on send and on update.
 */
package net.elsaza.live.plugins.messenger.chat;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.elsaza.live.Event;
import net.elsaza.live.EventIterator;
import net.elsaza.live.EventLobby;
import net.elsaza.live.EventMap;
import net.elsaza.live.IndexDef;
import net.elsaza.live.Live;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.StorageQuery;
import net.elsaza.live.StorageQueryOptions;
import net.elsaza.live.UserDef;
import net.elsaza.live.plugins.feed.api.FeedDef;
import net.elsaza.live.plugins.messenger.data.MessageSanitizer;
import net.elsaza.live.plugins.messenger.data.RoomData;
import net.elsaza.live.plugins.messenger.data.UserData;
import net.elsaza.live.plugins.messenger.data.UserMessage;
import net.elsaza.pipes.Property;
import net.elsaza.pipes.filters.TermFilter;
import net.elsaza.pipes.util.Escapes;
import net.elsaza.pipes.util.Preconditions;

public class MessagesManager {
    public static final String MESSAGE = "__message";

    static final String MESSAGE_NOT_FOUND = "Message was not found";

    private static final List<String> INDEX_FIELDS = Collections.singletonList("timestamp");

    private final Live live;

    private final EventLobby lobby;

    private final LoggedUser loggedUser;

    /**
     * Compiled "uid" property, used to build the term filter that finds a message by its id.
     */
    private final Property uidProperty;

    private final MessageSanitizer sanitizer;

    public MessagesManager(Live live) throws Exception {
        this.live = live;
        lobby = live.engine().getEventLobby();
        loggedUser = live.auth().getLoggedUser();
        uidProperty = live.pipes().compiler().getContext().property("uid");
        sanitizer = new MessageSanitizer();

        // Indexes line up with the lookups here: uid for single messages, and createdAt with
        // room.id for the room feed filter.
        live.index().registerIndex(new IndexDef(MESSAGE, INDEX_FIELDS));
        live.index().registerIndex(new IndexDef(MESSAGE, "uid"));
        live.index().registerIndex(new IndexDef(MESSAGE, "createdAt", "room.id"));
    }

    private static Map<String, Object> toEventOverWrite(UserMessage message) {
        Map<String, Object> map = EventUtils.toEvent(message);
        // Tags the event with "__overwrite" listing uid, the same key update used to find the
        // stored message.
        map.put("__overwrite", Collections.singletonList("uid"));
        return map;
    }

    private static void checkAuthorPermission(boolean allowDifferentAuthor, Integer authorId, Integer userId) {
        // Passes when a different author is allowed or the ids are equal, with Objects.equals
        // treating two nulls as equal; author 4 and user 4 pass, and author 4 and user 9 fail
        // unless allowDifferentAuthor is true.
        Preconditions.checkArgument(allowDifferentAuthor || Objects.equals(authorId, userId), "User#%s is trying to update message from User#%s. Not authorized!", userId, authorId);
    }

    public UserMessage send(String roomId, String message) {
        UserDef user = loggedUser.getUser();
        String timeZone = loggedUser.getTimeZone();
        // Random UUID without dashes; this uid later locates the message for update and
        // deleteById.
        String uid = UUID.randomUUID().toString().replace("-", "");
        UserData author = new UserData(user.getId(), user.getDisplayName());
        RoomData room = new RoomData(roomId);
        UserMessage userMessage = new UserMessage(uid, room, author, sanitizer.sanitize(message), timeZone);
        lobby.enter(MESSAGE, MessengerConstants.MESSENGER_EVENT_SRC, EventUtils.toEvent(userMessage));
        return userMessage;
    }

    public FeedDef.FeedItem feedItem(String roomId) {
       FeedDef.FeedItem item = feedItem();
       item.setFilter("room->id!:" + Escapes.formatString(roomId));
       return item;
    }

    public FeedDef.FeedItem feedItem() {
        FeedDef.FeedItem item = new FeedDef.FeedItem();
        item.setType(MESSAGE);
        item.setTimestamp("createdAt");
        return item;
    }

    public UserMessage update(UserMessage message, boolean allowDifferentAuthor, Integer userId) throws Exception {
        Preconditions.checkArgument(message.getUid() != null, "Message must have a unique id.");
        UserMessage oldData = findMessage(message);

        if (oldData == null)
            throw new Exception(MESSAGE_NOT_FOUND);

        checkAuthorPermission(allowDifferentAuthor, oldData.getAuthor().getId(), userId);
        // The stored copy, not the incoming message, is merged into and re-entered, and the author
        // checked above is the stored one.
        oldData.updateFrom(message, sanitizer);

        live.engine().getEventLobby().enter(MESSAGE, MessengerConstants.MESSENGER_EVENT_SRC, toEventOverWrite(oldData));
        return oldData;
    }

    public UserMessage deleteById(String messageId, boolean allowDifferentAuthor, Integer userId) throws Exception {
        // Opened with the delete flag so it.delete() can remove the matched row;
        // try-with-resources closes the iterator on every path, including the not-found and
        // permission failures.
        try (EventIterator it = getEventIterator(messageId, true)) {
            if (!it.moveNext())
                throw new Exception(MESSAGE_NOT_FOUND);
            Event ev = it.current();
            UserMessage oldData = EventUtils.fromEvent(ev, UserMessage.class);

            // Permission is checked before it.delete(), so a refused request leaves the stored
            // message in place.
            checkAuthorPermission(allowDifferentAuthor, oldData.getAuthor().getId(), userId);
            it.delete();
            // Once the row is removed, an extended copy of the event tagged with its type,
            // "__delete" on uid and "__skipstorage" is entered into the lobby.
            EventMap builder = ev.extend();
            builder.put("__type", MESSAGE);
            builder.put("__delete", Collections.singletonList("uid"));
            builder.put("__skipstorage", true);
            live.engine().getEventLobby().enter(Collections.singletonList(new Event(builder)));
            return oldData;
        }
    }

    private EventIterator getEventIterator(String messageId, boolean delete) throws Exception {
        TermFilter filter = TermFilter.literal(uidProperty, messageId);
        // At most one "__message" event whose uid equals the id, searched across the full time
        // range from 0 to Long.MAX_VALUE.
        return live.engine().getMainStorage().query(
                                new StorageQuery(MESSAGE).withWhere(filter).withLimit(1), 0, Long.MAX_VALUE, new StorageQueryOptions(false, delete));
    }

    private UserMessage findMessage(UserMessage message) throws Exception {
        try (EventIterator it = getEventIterator(message.getUid(), false)) {
            // Returns null when nothing matches, and update turns that into the MESSAGE_NOT_FOUND
            // exception.
            return it.moveNext() ? EventUtils.fromEvent(it.current(), UserMessage.class) : null;
        }
    }

}

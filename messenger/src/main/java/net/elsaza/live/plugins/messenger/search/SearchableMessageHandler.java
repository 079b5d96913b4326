/*
 * Turns "__message" events into index field lists, and after a search loads the matching stored
 * messages back for the asking user. createQuery supplies events from a given timestamp onward,
 * and eventToSearchable builds one field list per event, using chatManager and the entity context
 * to look up the room name and the author. loadFoundEvents takes the found documents, ORs term
 * filters on their eventUid against the stored events' "uid" property, and reads the matches from
 * main storage. It then drops events whose room the user cannot see and rewrites each kept room
 * entry to the room id and current name.
 */
package net.elsaza.live.plugins.messenger.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.elsaza.live.EntityContext;
import net.elsaza.live.EventIterator;
import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.Query;
import net.elsaza.live.StorageQuery;
import net.elsaza.live.StorageQueryOptions;
import net.elsaza.live.UserDef;
import net.elsaza.live.model.User;
import net.elsaza.live.plugins.messenger.chat.ChatManager;
import net.elsaza.live.plugins.messenger.chat.EventUtils;
import net.elsaza.live.plugins.messenger.chat.RoomState;
import net.elsaza.live.plugins.messenger.data.RoomData;
import net.elsaza.live.plugins.messenger.data.UserMessage;
import net.elsaza.live.plugins.messenger.search.document.LongPointSearchField;
import net.elsaza.live.plugins.messenger.search.document.NumericDocValuesField;
import net.elsaza.live.plugins.messenger.search.document.SearchField;
import net.elsaza.live.plugins.messenger.search.document.SearchableDoc;
import net.elsaza.live.plugins.messenger.search.document.StringSearchField;
import net.elsaza.live.plugins.messenger.search.document.TextSearchField;
import net.elsaza.live.queries.AllUsers;
import net.elsaza.pipes.Property;
import net.elsaza.pipes.filters.Filter;
import net.elsaza.pipes.filters.OrFilter;
import net.elsaza.pipes.filters.TermFilter;
import net.elsaza.pipes.types.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchableMessageHandler implements SearchableEventHandler {
    /**
     * Serves both as the event key that holds room data and as the index field name for the room
     * name.
     */
    static final String ROOM = "room";
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchableMessageHandler.class);
    private final Live live;
    private final ChatManager chatManager;

    public SearchableMessageHandler(Live live, ChatManager chatManager) {
        this.live = live;
        this.chatManager = chatManager;
    }

    /**
     * Runs the lookup inside a transaction on the given context, querying a one-element id set;
     * eventToSearchable treats a null result as no author.
     */
    private static User resolveUser(EntityContext context, Integer userId) {
        return context.inTransaction(() -> context.findOneOf(new AllUsers()
                .byIds(Collections.singleton(userId))));
    }

    @Override
    public String searchableName() {
        return "__message";
    }

    /**
     * Builds a new mutable set on each call; the names match fields that eventToSearchable writes.
     */
    @Override
    public Set<String> searchableFields() {
        Set<String> retSet = new HashSet<>();
        retSet.add("eventType");
        retSet.add("createdBy");
        retSet.add(ROOM);
        return retSet;
    }

    @Override
    public Query createQuery(Long lastTimestamp) {
        // A null timestamp becomes 0, so the span text is "from ts 0"; a timestamp of 1500 gives
        // "from ts 1500".
        lastTimestamp = lastTimestamp != null ? lastTimestamp : 0;
        return new Query("__message")
                .span("from ts " + lastTimestamp)
                .follow()
                .description("fulltext index query");
    }

    @Override
    public List<SearchField> eventToSearchable(String uid, Map<String, Object> event) {
        List<SearchField> document = new ArrayList<>();
        String eventType = Type.STRING.cast(event.get("__type"));
        String eventSrc = Type.STRING.cast(event.get("__src"));
        Double eventCreatedAt = Type.NUMBER.cast(event.get("createdAt"));
        // Rebinds the raw event map to UserMessage through a JSON tree; returning null here means
        // the event has no message text and nothing is indexed.
        UserMessage userMessage = LiveJson.fromJson(LiveJson.toJsonTree(event), UserMessage.class);
        if (userMessage == null || userMessage.getMessage() == null) {
            return null;
        }
        RoomState roomState;
        User author;
        // Any exception from either lookup skips the event by returning null; this includes a
        // NullPointerException when the parsed message has no room or no author.
        try {
            roomState = chatManager.getRoom(userMessage.getRoom().getId());
            author = SearchableMessageHandler.resolveUser(live.data().getContext(), userMessage.getAuthor().getId());
        } catch (Exception ex) {
            return null;
        }
        // These four fields are built with store set to true; loadFoundEvents later reads
        // eventType and eventUid back from the found documents.
        document.add(new StringSearchField("uid", uid, true));
        document.add(new StringSearchField("eventType", eventType, true));
        document.add(new StringSearchField("eventSource", eventSrc, true));
        document.add(new StringSearchField("eventUid", userMessage.getUid(), true));
        // createdBy is added twice, once with the display name and once with the username, so a
        // search on either value can hit the message.
        if (author != null) {
            document.add(new TextSearchField("createdBy", author.getDisplayName(), false));
            document.add(new TextSearchField("createdBy", author.getUsername(), false));
        }
        // Uses the room's current name from chatManager, not the name held in the event.
        document.add(new TextSearchField(ROOM, roomState.getName(), false));
        // createdAt is written as two field kinds with the same value, and the double is
        // truncated, so 1500.9 becomes 1500.
        document.add(new LongPointSearchField("createdAt", eventCreatedAt.longValue()));
        document.add(new NumericDocValuesField("createdAt", eventCreatedAt.longValue()));
        document.add(new TextSearchField("textContent", userMessage.getMessage(), false));
        return document;
    }

    @Override
    public List<Map<String, Object>> loadFoundEvents(UserDef user, List<SearchableDoc> foundDocs) throws Exception {
        Property uidProperty = live.pipes().compiler().getContext().property("uid");
        // Visible room ids are collected once, before any event is read, and then checked against
        // each loaded event.
        Set<String> visibleRooms = chatManager.roomsVisibleToUser(user.getId(), user.isSuperuser()).stream()
                .map(RoomData::getId)
                .collect(Collectors.toSet());
        // Only documents whose stored eventType is "__message" produce a filter; each matches
        // events whose uid equals that document's eventUid.
        List<Filter> filters = foundDocs.stream().filter(doc ->
                "__message".equals(doc.get("eventType")))
                .map(doc -> TermFilter.literal(uidProperty, doc.get("eventUid")))
                .collect(Collectors.toList());
        Filter filter = new OrFilter(filters);
        List<Map<String, Object>> events = new ArrayList<>();
        // try-with-resources closes the iterator on every path, including the return of the
        // collected list.
        try (EventIterator it = loadEvents("__message", filter)) {
            while (it.moveNext()) {
                // Copies the current event into a new map so its room entry can be replaced
                // without writing into the iterator's map.
                Map<String, Object> event = new LinkedHashMap<>(it.current());
                RoomData eventRoomData = EventUtils.fromEvent(event.get(ROOM), RoomData.class);
                // Events in rooms outside the user's visible set are skipped silently.
                if (!visibleRooms.contains(eventRoomData.getId())) {
                    continue;
                }
                // Room data is rebuilt with only the id and current name and the other fields
                // null; if the room lookup throws, the event is logged and left out.
                try {
                    RoomState roomState = chatManager.getRoom(eventRoomData.getId());
                    RoomData roomData = new RoomData(eventRoomData.getId(), roomState.getName(), null, null, null, null);
                    event.put(ROOM, EventUtils.toEvent(roomData));
                    events.add(event);
                } catch (Exception ex) {
                    LOGGER.info("Error loading room id -> {}", eventRoomData.getId());
                }
            }
            return events;
        }
    }

    /**
     * Queries main storage for the event type over the timestamp range 0 to Long.MAX_VALUE; the
     * caller must close the returned iterator.
     */
    private EventIterator loadEvents(String eventType, Filter filter) throws Exception {
        return live.engine().getMainStorage().query(
                new StorageQuery(eventType).withWhere(filter),
                0L,
                Long.MAX_VALUE,
                new StorageQueryOptions(false, false));
    }
}

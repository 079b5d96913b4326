/*
 * Decides, for one user at a time, whether a live event may be published to them. The messenger's
 * own types "__message" and "__messenger_control" are judged by broadcast flag, super-user status,
 * the event's user, room membership, visible rooms and removed users. When such an event passes
 * and names a room, the room entry is rewritten in place to carry that user's room state. Every
 * other type is matched against the registered EventFilter set. Filters live in a copy-on-write
 * set, so filterEvent can iterate while register or remove calls change it.
 */
package net.elsaza.live.plugins.messenger.api;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Stream;

import net.elsaza.live.plugins.messenger.chat.ChatManager;
import net.elsaza.live.plugins.messenger.chat.EventUtils;
import net.elsaza.live.plugins.messenger.chat.UserRoomSettingsManager;
import net.elsaza.live.plugins.messenger.chat.UserRoomState;
import net.elsaza.live.plugins.messenger.data.RoomData;
import net.elsaza.live.plugins.messenger.data.UserData;
import net.elsaza.live.plugins.messenger.data.UserRoomData;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;

public class MessengerEventFilters {
    /**
     * The element type is left open so contains accepts the raw Object read from "__type"; a null
     * or non-string type simply is not found.
     */
    private static final Set<?> MESSENGER_TYPES = ImmutableSet.of("__message", "__messenger_control");

    private final ChatManager chatManager;
    private final UserRoomSettingsManager userRoomSettingsManager;

    /**
     * Two filters equal by type, timestamp and filters collapse to one entry, and each iteration
     * in filterEvent works on a snapshot of the set.
     */
    private final Set<EventFilter> eventFilters = new CopyOnWriteArraySet<>();

    public MessengerEventFilters(ChatManager chatManager, UserRoomSettingsManager userRoomSettingsManager) {
        this.chatManager = chatManager;
        this.userRoomSettingsManager = userRoomSettingsManager;
    }

    public synchronized void registerEventFilter(EventFilter eventFilter) {
        eventFilters.add(eventFilter);
    }

    public synchronized void removeEventFilter(EventFilter eventFilter) {
        eventFilters.remove(eventFilter);
    }

    /**
     * Returns a copy, so changes to the list do not add or remove registered filters.
     */
    public List<EventFilter> getEventFilters() {
        return new ArrayList<>(eventFilters);
    }

    /**
     * Filters an event given the specified user
     *
     * @return true if an event must be published
     */
    public boolean filterEvent(Integer userId, boolean isSuperUser, Map<String, Object> liveEvent) {
        // A null event stays false, meaning it is not published.
        boolean result = false;

        if (liveEvent != null) {
            Object eventType = liveEvent.get("__type");
            Collection<RoomData> visibleRooms = chatManager.roomsVisibleToUser(userId, isSuperUser);

            if (MESSENGER_TYPES.contains(eventType)) {
                result = isVisibleEvent(liveEvent, visibleRooms, userId, isSuperUser);
            } else {
                // A non-messenger type with no registered filter yields an empty stream, so
                // anyMatch returns false and the event is withheld even from a super user; a null
                // "__type" never equals a filter's non-null type.
                Stream<EventFilter> filtersForType = eventFilters.stream()
                        .filter(eventFilter -> eventFilter.getType().equals(eventType));

                result = eventMatchesFilters(liveEvent, filtersForType, isSuperUser);
            }
        }

        return result;
    }

    private boolean isVisibleEvent(Map<String, Object> liveEvent, Collection<RoomData> visibleRooms, Integer userId, boolean isSuperUser) {
        // Only the key's presence counts, so an event holding "broadcast" with a false value is
        // still published to everyone.
        boolean broadcast = liveEvent.containsKey("broadcast");
        RoomData roomData = EventUtils.fromEvent(liveEvent.get("room"), RoomData.class);
        UserData userData = EventUtils.fromEvent(liveEvent.get("user"), UserData.class);
        UserData[] removedUsers = EventUtils.fromEvent(liveEvent.get("removedUsers"), UserData[].class);

        // Any one clause suffices. For example, user 7 sees an event whose removedUsers holds id
        // 7, even though they are no longer in the room and the room is no longer among their
        // visible rooms.
        boolean result = broadcast || isSuperUser
                || userData != null && userData.getId() == userId
                || roomData != null && roomData.isUser(userId)
                || roomData != null && visibleRooms.stream().anyMatch(r -> r.getId().equals(roomData.getId()))
                || removedUsers != null && Arrays.stream(removedUsers).anyMatch(u -> u.getId() == userId);

        // This rewrites the caller's own map, so "room" then holds this user's UserRoomData view
        // rather than the original room data.
        if (result && roomData != null) {
            UserRoomState userRoomState = userRoomSettingsManager.getUserRoomState(userId, roomData.getId());
            UserRoomData userRoomData = new UserRoomData(roomData, userRoomState);
            liveEvent.put("room", EventUtils.toEvent(userRoomData));
        }

        return result;
    }

    /**
     * Filter maps are OR-ed and entries within one map are AND-ed. With filters [{roomId:"a",
     * kind:"x"}, {roomId:"b"}], an event passes with roomId "a" and kind "x", or with roomId "b".
     * Each event value is first cast to the type Type.infer gives for the filter value and then
     * compared with equals. A super user, or a filter with an empty list, matches every event of
     * that type.
     */
    private boolean eventMatchesFilters(Map<String, Object> liveEvent, Stream<EventFilter> filters, boolean isSuperUser) {
        return filters
                .anyMatch(eventFilter ->
                        isSuperUser
                                || eventFilter.getFilters().isEmpty()
                                || eventFilter.getFilters().stream()
                                .anyMatch(filter -> filter.entrySet().stream()
                                        .allMatch(entry -> entry.getValue().equals(Type.infer(entry.getValue()).cast(liveEvent.get(entry.getKey()))))
                                )
                );
    }

    /**
     * An event type name, an optional timestamp field name and a list of key/value match maps;
     * equals and hashCode cover all three fields.
     */
    public static class EventFilter {
        @NotNull
        private String type;
        private String timestamp;

        private List<Map<String, Object>> filters;

        public EventFilter(@NotNull String type) {
            this.type = type;
        }

        @NotNull
        public String getType() {
            return type;
        }

        public void setType(@NotNull String type) {
            this.type = type;
        }

        public String getTimestamp() {
            // An unset timestamp reads as "timestamp", but equals compares the raw field, so a
            // null timestamp and an explicit "timestamp" make two distinct filters.
            return timestamp == null ? "timestamp" : timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public List<Map<String, Object>> getFilters() {
            // A null list reads as empty, which eventMatchesFilters treats as matching every event
            // of the type.
            return filters == null ? Collections.emptyList() : filters;
        }

        public void setFilters(List<Map<String, Object>> filters) {
            this.filters = filters;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            EventFilter that = (EventFilter) o;
            return Objects.equals(type, that.type) &&
                    Objects.equals(timestamp, that.timestamp) &&
                    Objects.equals(filters, that.filters);
        }

        /**
         * Kept consistent with equals, so removeEventFilter drops a registered filter when given
         * any instance with the same three field values.
         */
        @Override
        public int hashCode() {
            return Objects.hash(type, timestamp, filters);
        }
    }
}

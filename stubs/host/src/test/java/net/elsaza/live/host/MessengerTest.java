package net.elsaza.live.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.elsaza.live.StorageQuery;
import net.elsaza.live.plugins.messenger.api.MessengerService;
import net.elsaza.pipes.Property;
import net.elsaza.pipes.filters.TermFilter;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The messenger plugin as the host serves it (/rest/messenger/...), with admin (a superuser), user (may
 * use the messenger and create rooms) and viewer (may do neither).
 */
public class MessengerTest {
    private static final String ADMIN = "admin";
    private static final String USER = "user";
    private static final String VIEWER = "viewer";

    @ClassRule
    public static HostFixture fixture = new HostFixture(new HostConfig.UserConfig(VIEWER, VIEWER, false, "VIEW_ADMIN_AREA"));

    private static final List<String> rooms = new ArrayList<>();

    @AfterClass
    public static void deleteTheEventsOfTheRooms() throws Exception {
        for (String room : rooms)
            for (String type : List.of("__message", "__messenger_control"))
                fixture.host.storage().delete(new StorageQuery(type)
                        .withWhere(TermFilter.literal(Property.parse("room.id"), room)), 0, Long.MAX_VALUE);
    }

    @Test
    public void messagesAreSentEditedAndDeleted() throws Exception {
        String room = createRoom(ADMIN, unique("messages"));

        JsonObject sent = send(ADMIN, room, "hello <b>world</b><script>alert(1)</script>");
        String uid = sent.get("uid").getAsString();
        assertEquals("sanitized", "hello world", sent.get("message").getAsString());
        assertEquals(List.of(uid), uids(messages(ADMIN, room, "")));

        JsonObject edited = call("POST", "room/" + room + "/message/" + uid, ADMIN, "{\"uid\": \"" + uid + "\", \"message\": \"edited\"}")
                .getAsJsonObject();
        assertTrue(edited.get("edited").getAsBoolean());
        List<JsonObject> stored = messages(ADMIN, room, "");
        assertEquals(List.of(uid), uids(stored));
        assertEquals("edited", stored.get(0).get("message").getAsString());

        call("POST", "room/" + room + "/user/" + id(USER), ADMIN, null);
        refused(500, "POST", "room/" + room + "/message/" + uid, USER, "{\"uid\": \"" + uid + "\", \"message\": \"mine\"}", "Not authorized");

        assertEquals(uid, call("DELETE", "room/" + room + "/message/" + uid, ADMIN, null).getAsJsonObject().get("uid").getAsString());
        assertEquals(List.of(), uids(messages(ADMIN, room, "")));
    }

    @Test
    public void roomsAreCreatedRenamedArchivedRestoredAndDeleted() throws Exception {
        String name = unique("room");
        String room = createRoom(USER, name);
        JsonObject listed = listed(USER, room);
        assertEquals(name, listed.get("name").getAsString());
        assertEquals("Active", listed.get("type").getAsString());
        assertEquals(Map.of(id(USER), true), members(listed));
        refused(500, "POST", "room", USER, "{\"name\": \"  \"}", "ROOM_NAME_REQUIRED");
        refused(500, "POST", "room", USER, "{\"name\": \" " + name.toUpperCase() + " \"}", "ROOM_NAME_ALREADY_EXISTS");

        call("POST", "room/" + room + "/name", USER, "\"" + name + " renamed\"");
        assertEquals(name + " renamed", listed(USER, room).get("name").getAsString());
        call("POST", "room/" + room + "/archive", USER, null);
        assertEquals("Archived", listed(USER, room).get("type").getAsString());
        call("DELETE", "room/" + room + "/archive", USER, null);
        assertEquals("Active", listed(USER, room).get("type").getAsString());

        call("DELETE", "room/" + room, USER, null);
        assertNull(listed(USER, room));
        assertNull("not even to a superuser", listed(ADMIN, room));
        refused(401, "POST", "room/" + room + "/message", USER, "{\"message\": \"anyone?\"}", "");
    }

    @Test
    public void membersAndAdminsAreAddedAndRemovedAndTheLastAdminCannotLeave() throws Exception {
        String room = createRoom(USER, unique("members"));
        call("POST", "room/" + room + "/user/" + id(ADMIN), USER, null);
        call("POST", "room/" + room + "/user/" + id(VIEWER), USER, null);
        assertEquals(Map.of(id(USER), true, id(ADMIN), false, id(VIEWER), false), members(listed(USER, room)));
        call("DELETE", "room/" + room + "/user/" + id(VIEWER), USER, null);
        call("POST", "room/" + room + "/admin/" + id(ADMIN), USER, null);
        assertEquals(Map.of(id(USER), true, id(ADMIN), true), members(listed(USER, room)));
        call("DELETE", "room/" + room + "/admin/" + id(ADMIN), USER, null);
        assertEquals(Map.of(id(USER), true, id(ADMIN), false), members(listed(USER, room)));

        refused(500, "POST", "room/" + room + "/leave", USER, null, "ROOM_HAS_NO_ADMIN");
        call("POST", "room/" + room + "/admin/" + id(ADMIN), USER, null);
        call("POST", "room/" + room + "/leave", USER, null);
        assertNull(listed(USER, room));
        assertEquals(Map.of(id(ADMIN), true), members(listed(ADMIN, room)));

        call("POST", "room/" + room + "/user/" + id(USER), ADMIN, null);
        refused(401, "POST", "room/" + room + "/name", USER, "\"not an admin\"", "");
    }

    @Test
    public void roomListsAreEachUsersWithTheirOwnMuteAndFavourite() throws Exception {
        String mine = createRoom(USER, unique("mine"));
        String theirs = createRoom(ADMIN, unique("theirs"));
        List<String> users = ids(call("GET", "rooms", USER, null).getAsJsonArray());
        assertEquals("Global", listed(USER, users.get(0)).get("type").getAsString());
        assertTrue(users.contains(mine));
        assertFalse("not a member", users.contains(theirs));
        assertTrue("a superuser sees all", ids(call("GET", "rooms", ADMIN, null).getAsJsonArray()).containsAll(List.of(mine, theirs)));

        call("POST", "room/" + mine + "/mute", USER, null);
        call("POST", "room/" + mine + "/favorite", USER, null);
        assertTrue(listed(USER, mine).get("muted").getAsBoolean());
        assertTrue(listed(USER, mine).get("favorite").getAsBoolean());
        assertFalse("another user's setting", listed(ADMIN, mine).get("muted").getAsBoolean());
        assertFalse("another user's setting", listed(ADMIN, mine).get("favorite").getAsBoolean());
        call("DELETE", "room/" + mine + "/mute", USER, null);
        call("DELETE", "room/" + mine + "/favorite", USER, null);
        assertFalse(listed(USER, mine).get("muted").getAsBoolean());
        assertFalse(listed(USER, mine).get("favorite").getAsBoolean());
    }

    @Test
    public void roomFeedsOpenedTogetherPublishNewMessagesAndMakeTheirUsersOnline() throws Exception {
        String room = createRoom(ADMIN, unique("feed"));
        call("POST", "room/" + room + "/user/" + id(USER), ADMIN, null);
        JsonArray channels = call("POST", "room/" + room + "/feed", USER, null).getAsJsonArray();
        JsonArray adminChannels = call("POST", "room/" + room + "/feed", ADMIN, null).getAsJsonArray();
        assertEquals(1, channels.size());

        try (Subscription feed = new Subscription(fixture, USER, channels.get(0).getAsJsonObject().get("channel").getAsString());
             Subscription adminFeed = new Subscription(fixture, ADMIN, adminChannels.get(0).getAsJsonObject().get("channel").getAsString())) {
            feed.eventsUntil("startRealTime");
            adminFeed.eventsUntil("startRealTime");
            assertTrue("both online", await(() -> ids(call("GET", "users/online", ADMIN, null).getAsJsonArray())
                    .containsAll(List.of(String.valueOf(id(USER)), String.valueOf(id(ADMIN)))), 10_000));
            String uid = send(ADMIN, room, "to the feed").get("uid").getAsString();
            feed.awaitEvent(event -> uid.equals(event.get("uid")));
            adminFeed.awaitEvent(event -> uid.equals(event.get("uid")));
        }
        assertTrue("offline once the feed is closed", await(() ->
                !ids(call("GET", "users/online", ADMIN, null).getAsJsonArray()).contains(String.valueOf(id(USER))), 10_000));
    }

    @Test
    public void syncAndUnreadCountsFollowTheLastRead() throws Exception {
        String room = createRoom(ADMIN, unique("unread"));
        call("POST", "room/" + room + "/user/" + id(USER), ADMIN, null);
        JsonObject first = send(ADMIN, room, "first");
        Thread.sleep(5);
        JsonObject second = send(ADMIN, room, "second");
        Thread.sleep(5);
        JsonObject own = send(USER, room, "own");

        assertEquals("newest first", uids(List.of(own, second, first)), uids(messages(USER, room, "")));
        assertEquals("before the cursor", uids(List.of(first)), uids(messages(USER, room, "&cursor=" + second.get("createdAt").getAsLong())));
        assertEquals(1, call("GET", "room/" + room + "/feed/sync?count=1", USER, null).getAsJsonArray().size());
        List<String> actions = new ArrayList<>();
        sync(USER, room, "", "__messenger_control").forEach(action -> actions.add(action.get("action").getAsString()));
        assertTrue("and the room's actions: " + actions, actions.containsAll(List.of("room_created", "room_user_added")));

        assertEquals("the others' messages", 2, unread(room));
        call("POST", "room/" + room + "/feed/lastRead", USER,
                "{\"uid\": \"" + first.get("uid").getAsString() + "\", \"timestamp\": " + first.get("createdAt").getAsLong() + "}");
        assertEquals("after the last read", 1, unread(room));
    }

    @Test
    public void searchFindsASentMessageButNotADeletedOne() throws Exception {
        String room = createRoom(ADMIN, unique("search"));
        String word = "needle" + System.nanoTime();
        String kept = send(ADMIN, room, word + " kept").get("uid").getAsString();
        String gone = send(ADMIN, room, word + " gone").get("uid").getAsString();
        call("DELETE", "room/" + room + "/message/" + gone, ADMIN, null);

        // the index is searched as the reopen thread last refreshed it: at most 30 s ago
        assertTrue("found in time", await(() -> call("GET", "search?count=10&query=" + word, ADMIN, null).getAsJsonArray().size() > 0, 45_000));
        List<JsonObject> found = new ArrayList<>();
        call("GET", "search?count=10&query=" + word, ADMIN, null).getAsJsonArray().forEach(e -> found.add(e.getAsJsonObject()));
        assertEquals(List.of(kept), uids(found));
        assertEquals(1, call("GET", "search/count?query=" + word, ADMIN, null).getAsInt());
        long later = found.get(0).get("createdAt").getAsLong() + 1;
        assertEquals(0, call("GET", "search?count=10&lowerCursor=" + later + "&query=" + word, ADMIN, null).getAsJsonArray().size());
    }

    @Test
    public void pathsAnswer403WithoutTheirPermission() throws Exception {
        refused(403, "GET", "rooms", VIEWER, null, "");
        refused(403, "POST", "room", VIEWER, "{\"name\": \"" + unique("refused") + "\"}", "");
        refused(403, "POST", "search/restart", USER, null, "");
    }

    @Test
    public void anotherPluginsEventTypeShowsInTheFeed() throws Exception {
        MessengerService service = fixture.host.plugin("messenger").system().getPluginService(MessengerService.class);
        String type = "messengertest_" + System.nanoTime();
        try (AutoCloseable filter = service.registerEventTypeFilter(type)) {
            JsonArray channels = call("POST", "feed", USER, null).getAsJsonArray();
            try (Subscription feed = new Subscription(fixture, USER, channels.get(0).getAsJsonObject().get("channel").getAsString())) {
                feed.eventsUntil("startRealTime");
                fixture.host.plugin("annotations").engine().getEventLobby()
                        .enter(type, "test", Map.of("timestamp", System.currentTimeMillis(), "__skipstorage", true)).get();
                feed.awaitEvent(event -> type.equals(event.get("__type")));
            }
        }
    }

    // helpers

    private static String unique(String name) {
        return "messengertest " + name + " " + System.nanoTime();
    }

    private static Integer id(String user) {
        return fixture.host.entities().user(user).getId();
    }

    private static String createRoom(String user, String name) throws Exception {
        String room = call("POST", "room", user, "{\"name\": \"" + name + "\"}").getAsJsonObject().get("id").getAsString();
        rooms.add(room);
        return room;
    }

    private static JsonObject send(String user, String room, String message) throws Exception {
        return call("POST", "room/" + room + "/message", user, "{\"message\": \"" + message + "\"}").getAsJsonObject();
    }

    /**
     * The room as listed to the user, or null when it is not.
     */
    private static JsonObject listed(String user, String room) throws Exception {
        for (JsonElement listed : call("GET", "rooms", user, null).getAsJsonArray())
            if (listed.getAsJsonObject().get("id").getAsString().equals(room))
                return listed.getAsJsonObject();
        return null;
    }

    private static Map<Integer, Boolean> members(JsonObject room) {
        Map<Integer, Boolean> members = new LinkedHashMap<>();
        for (JsonElement user : room.getAsJsonArray("users"))
            members.put(user.getAsJsonObject().get("id").getAsInt(), user.getAsJsonObject().get("admin").getAsBoolean());
        return members;
    }

    /**
     * The messages (not the control actions) the room's sync gives.
     */
    private static List<JsonObject> messages(String user, String room, String query) throws Exception {
        return sync(user, room, query, "__message");
    }

    private static List<JsonObject> sync(String user, String room, String query, String type) throws Exception {
        List<JsonObject> events = new ArrayList<>();
        for (JsonElement event : call("GET", "room/" + room + "/feed/sync?count=100" + query, user, null).getAsJsonArray())
            if (event.getAsJsonObject().get("__type").getAsString().equals(type))
                events.add(event.getAsJsonObject());
        return events;
    }

    private static int unread(String room) throws Exception {
        int count = call("GET", "room/" + room + "/feed/unread", USER, null).getAsInt();
        for (JsonElement item : call("GET", "rooms/unread", USER, null).getAsJsonArray())
            if (item.getAsJsonObject().get("roomId").getAsString().equals(room))
                assertEquals("rooms/unread agrees", count, item.getAsJsonObject().get("count").getAsInt());
        return count;
    }

    private static List<String> uids(List<JsonObject> events) {
        List<String> uids = new ArrayList<>();
        events.forEach(event -> uids.add(event.get("uid").getAsString()));
        return uids;
    }

    private static List<String> ids(JsonArray items) {
        List<String> ids = new ArrayList<>();
        items.forEach(item -> ids.add(item.getAsJsonObject().get("id").getAsString()));
        return ids;
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    private static boolean await(Check check, long ms) throws Exception {
        long deadline = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > deadline)
                return false;
            Thread.sleep(200);
        }
        return true;
    }

    /**
     * Calls /rest/messenger/path as the user, expecting success; the answer's JSON (JsonNull when none).
     */
    private static JsonElement call(String method, String path, String user, String json) throws Exception {
        HostFixture.Response response = fixture.http(method, "/rest/messenger/" + path, user, json);
        assertTrue(method + " " + path + ": " + response.status + " " + response.body, response.status / 100 == 2);
        return response.body.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(response.body);
    }

    private static void refused(int status, String method, String path, String user, String json, String error) throws Exception {
        HostFixture.Response response = fixture.http(method, "/rest/messenger/" + path, user, json);
        assertEquals(method + " " + path + ": " + response.body, status, response.status);
        assertTrue(response.body, response.body.contains(error));
    }
}

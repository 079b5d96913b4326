package net.elsaza.live.events;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import net.elsaza.live.Event;

import org.junit.Test;

public class JsonEventReaderTest {
    private static List<Event> read(String json) throws Exception {
        return new JsonEventReader(new StringReader(json)).nextList();
    }

    @Test
    public void readsListOfEvents() throws Exception {
        List<Event> events = read("[{'__type': 'Login', '__src': 'web', 'timestamp': 42, 'user': {'name': 'ana', 'roles': ['a', 'b']}},"
                + " {'__type': 'logout', '__src': 'web', 'ok': true, 'note': null}]");

        assertEquals(2, events.size());
        Event login = events.get(0);
        assertEquals("login", login.type());
        assertEquals("web", login.source());
        assertEquals(42L, login.timestamp());
        assertEquals(Map.of("name", "ana", "roles", List.of("a", "b")), login.get("user"));
        assertEquals(true, events.get(1).get("ok"));
        assertEquals(true, events.get(1).containsKey("note"));
    }

    @Test
    public void readsSingleEventAsListOfOne() throws Exception {
        List<Event> events = read("{\"__type\": \"cpu\", \"__src\": \"agent\", \"load\": 0.5}");

        assertEquals(1, events.size());
        assertEquals("cpu", events.get(0).type());
        assertEquals(0.5, events.get(0).get("load"));
    }
}

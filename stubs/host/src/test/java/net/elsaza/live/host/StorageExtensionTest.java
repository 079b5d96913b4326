package net.elsaza.live.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.elsaza.live.ElementState;
import net.elsaza.live.Event;
import net.elsaza.live.EventIterator;
import net.elsaza.live.IndexDef;
import net.elsaza.live.Live;
import net.elsaza.live.MainStorageProvider;
import net.elsaza.live.StorageQuery;
import net.elsaza.live.StorageQueryOptions;
import net.elsaza.live.TypeStatistics;
import net.elsaza.pipes.Property;
import net.elsaza.pipes.filters.Filter;
import net.elsaza.pipes.filters.NotFilter;
import net.elsaza.pipes.filters.OrFilter;
import net.elsaza.pipes.filters.Segment;
import net.elsaza.pipes.filters.TermFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The postgresql storage extension as the host registers it from live.json ("postgresql/main"),
 * on the local database: each test stores its own event type (with capitals, which the storage
 * lower-cases) through the lobby and drops it afterwards through the admin REST.
 */
public class StorageExtensionTest {
    @ClassRule
    public static HostFixture fixture = new HostFixture();

    private final String type = "Storage_T" + System.nanoTime();
    private final String rest = "/rest/postgresql/main";
    private Live live;
    private MainStorageProvider storage;

    @Before
    public void enterEvents() throws Exception {
        live = fixture.host.plugin("postgresql");
        storage = live.engine().getMainStorage();
        List<Event> events = new ArrayList<>();
        String[] xs = {"a", "b", "c", "a"};
        for (int i = 0; i < xs.length; i++) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("timestamp", 1000L * (i + 1));
            data.put("x", xs[i]);
            data.put("n", i + 1);
            events.add(new Event(type, "test", data));
        }
        assertTrue(live.engine().getEventLobby().enter(events).get());
    }

    @After
    public void dropType() throws Exception {
        assertEquals(204, fixture.http("POST", rest + "/drop/" + type, "admin", null).status);
        assertEquals(List.of(), ns(new StorageQuery(type), 0, Long.MAX_VALUE));
    }

    private List<Integer> ns(StorageQuery query, long begin, long end) throws Exception {
        List<Integer> ns = new ArrayList<>();
        try (EventIterator it = storage.query(query, begin, end, new StorageQueryOptions(false, false))) {
            while (it.moveNext()) {
                assertEquals(type.toLowerCase(), it.current().type());
                ns.add(((Number) it.current().get("n")).intValue());
            }
        }
        return ns;
    }

    private List<Integer> ns(Filter where) throws Exception {
        return ns(new StorageQuery(type).withWhere(where), 0, Long.MAX_VALUE);
    }

    private static TermFilter term(String property, Segment... segments) {
        return new TermFilter(Property.of(property), segments);
    }

    @Test
    public void enteredEventsAreStoredAndQueriedBackByTheirTypeWithinTheTimeBounds() throws Exception {
        assertEquals(List.of(1, 2, 3, 4), ns(new StorageQuery(type), 0, Long.MAX_VALUE));
        assertEquals("begin included, end excluded", List.of(2, 3), ns(new StorageQuery(type), 2000, 4000));
        assertEquals("newest first", List.of(4, 3, 2, 1),
                ns(new StorageQuery(type).withFlags(StorageQuery.Flag.REVERSED), 0, Long.MAX_VALUE));
        assertEquals("the last two, in order", List.of(3, 4),
                ns(new StorageQuery(type).withLimit(-2), 0, Long.MAX_VALUE));
    }

    @Test
    public void filtersReturnOnlyTheMatchingEvents() throws Exception {
        assertEquals("term", List.of(1, 4), ns(TermFilter.literal(Property.of("x"), "a")));
        assertEquals("range", List.of(2, 3), ns(term("n", new Segment.Range(2, 3, true, true))));
        assertEquals("or of one property", List.of(2, 3),
                ns(new OrFilter(TermFilter.literal(Property.of("x"), "b"), TermFilter.literal(Property.of("x"), "c"))));
        assertEquals("or of two properties", List.of(1, 3, 4),
                ns(new OrFilter(TermFilter.literal(Property.of("x"), "a"), TermFilter.literal(Property.of("n"), 3))));
        assertEquals("not", List.of(2, 3), ns(new NotFilter(TermFilter.literal(Property.of("x"), "a"))));
        assertEquals("wildcard", List.of(1, 2, 3, 4), ns(term("x", Segment.Star.INSTANCE)));
        assertEquals("absent property", List.of(), ns(term("y", Segment.Star.INSTANCE)));
    }

    @Test
    public void deleteByQueryRemovesOnlyTheMatchingEvents() throws Exception {
        StorageQuery query = new StorageQuery(type).withWhere(TermFilter.literal(Property.of("x"), "a"));
        assertEquals(1, storage.delete(query, 2000, Long.MAX_VALUE));
        assertEquals(List.of(1, 2, 3), ns(new StorageQuery(type), 0, Long.MAX_VALUE));
    }

    @Test
    public void indexIsEnsuredCheckedAndDropped() throws Exception {
        IndexDef index = new IndexDef(type, "x", "n");
        assertFalse(storage.checkIndex(index).complete());
        storage.ensureIndex(index);
        assertTrue(storage.checkIndex(index).complete());
        storage.dropIndex(index.type(), index.properties());
        assertFalse(storage.checkIndex(index).properties().get(0).indexed());
    }

    @Test
    public void statisticsAndTheAdminRestDescribeTheStoredType() throws Exception {
        // the count is PostgreSQL's estimate, exact for a small table once analyzed
        JsonObject db = fixture.host.config().extensions.get(0).config;
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://" + db.get("hostname").getAsString() + ":"
                + db.get("port").getAsInt() + "/" + db.get("database").getAsString(), db.get("username").getAsString(), db.get("password").getAsString());
             Statement statement = connection.createStatement()) {
            statement.execute("ANALYZE events." + type.toLowerCase() + "_evt");
        }
        TypeStatistics statistics = storage.statistics().type(type.toLowerCase());
        assertEquals(4, statistics.count());
        assertTrue(statistics.bytes() > 0);

        HostFixture.Response stats = fixture.http("GET", rest + "/stats", "user", null);
        assertEquals(200, stats.status);
        assertTrue(stats.body, stats.body.contains("\"" + type.toLowerCase() + "\""));

        HostFixture.Response tables = fixture.http("GET", rest + "/tables", "admin", null);
        assertEquals(200, tables.status);
        JsonObject table = null;
        for (var element : JsonParser.parseString(tables.body).getAsJsonArray())
            if (element.getAsJsonObject().get("relname").getAsString().equals(type.toLowerCase() + "_evt"))
                table = element.getAsJsonObject();
        assertEquals(tables.body, type.toLowerCase(), table.get("type").getAsString());
        assertTrue(table.get("indexes").getAsJsonArray().size() >= 2);

        assertEquals("admin only", 403, fixture.http("POST", rest + "/drop/" + type, "user", null).status);
        assertEquals(List.of(1, 2, 3, 4), ns(new StorageQuery(type), 0, Long.MAX_VALUE));
    }

    @Test
    public void configWithoutDatabaseIsRefusedByTheExtensionTest() throws Exception {
        JsonObject config = fixture.host.config().extensions.get(0).config.deepCopy();
        assertTrue(fixture.host.testExtension("postgresql", "good", config).valid());
        config.remove("database");
        ElementState state = fixture.host.testExtension("postgresql", "bad", config);
        assertFalse(state.toString(), state.valid());
        assertTrue(state.toString(), state.messages().toString().contains("database"));
    }
}

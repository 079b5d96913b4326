/*
 * Checks each kind of pipes filter against two SQL renderings, with no database behind them. A
 * proxy connection that can only escape stands in for pgjdbc. partial returns the inlined partial
 * index clause. where builds a full select for table t, cuts away the fixed time-bound prefix and
 * ordering suffix, and appends the filter's own bound parameters. Each test asserts both
 * renderings, or both failures, for one filter shape.
 */
package net.elsaza.live.plugins.postgresql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import net.elsaza.live.StorageQuery;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Property;
import net.elsaza.pipes.filters.AndFilter;
import net.elsaza.pipes.filters.Filter;
import net.elsaza.pipes.filters.NotFilter;
import net.elsaza.pipes.filters.OrFilter;
import net.elsaza.pipes.filters.Segment;
import net.elsaza.pipes.filters.TermFilter;
import net.elsaza.pipes.types.Type;

import org.junit.Test;
import org.postgresql.PGConnection;
import org.postgresql.core.Utils;
import org.postgresql.util.PGobject;

/**
 * How the PostgreSQL plugin turns pipes filters into SQL, without a database: the partial index clause
 * (PartialFilterVisitor, values inlined as SQL literals) and the where clause of a
 * storage query (PreparedQuery's visitor, values bound as jsonb parameters).
 */
public class FilterRulesTest {
    /**
     * Only escapes, as pgjdbc does with standard conforming strings.
     */
    private static final Connection CONNECTION = (Connection) Proxy.newProxyInstance(
            FilterRulesTest.class.getClassLoader(), new Class<?>[]{Connection.class, PGConnection.class},
            (proxy, method, args) -> {
                // Any other method throws, so a rendering step that needs a live connection fails
                // the test instead of getting null. unwrap returns the proxy itself, so code
                // unwrapping to PGConnection reaches escapeLiteral and escapeIdentifier on the
                // same object.
                switch (method.getName()) {
                    case "unwrap":
                        return proxy;
                    case "escapeLiteral":
                        // With standard conforming strings, only single quotes are doubled and
                        // backslashes stay as they are, which is what the test's assertions on
                        // backslashes rely on.
                        return Utils.escapeLiteral(null, (String) args[0], true).toString();
                    case "escapeIdentifier":
                        return Utils.escapeIdentifier(null, (String) args[0]).toString();
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });
    private static final PostgreSQLStorageProvider PROVIDER =
            new PostgreSQLStorageProvider(null, 1024, 64, false, false, 1, null, false);

    /**
     * Yields the whole clause with its WHERE keyword, or an empty string when the filter matches
     * everything.
     */
    private static String partial(Filter filter) throws PipeException {
        StringBuilder sql = new StringBuilder();
        new PartialFilterVisitor(CONNECTION, sql).visit(filter);
        return sql.toString();
    }

    /**
     * The query's condition on the filter, followed by its parameters (jsonb ones as their JSON).
     */
    private static String where(Filter filter) throws Exception {
        var query = new PostgreSQLStorageProvider.PreparedQuery(CONNECTION,
                new StorageQuery("t").withWhere(filter), 0, 10, PROVIDER);
        String sql = query.selectSql();
        // Two property and value pairs for the time bounds come first in every select, so the
        // filter's condition can only follow them.
        String bounds = "SELECT event, id FROM events.\"t_evt\" WHERE event->? >= ? AND event->? < ?";
        // The message is the SQL, so a failed check shows the statement that was built.
        assertTrue(sql, sql.startsWith(bounds) && sql.endsWith(" ORDER BY event->? ASC"));
        List<Object> parameters = query.selectParameters();
        // When the filter adds a condition it starts with " AND ", which the next step drops.
        String condition = sql.substring(bounds.length(), sql.length() - " ORDER BY event->? ASC".length());
        // The first four parameters belong to the bounds and the last one to ORDER BY. For new
        // AndFilter() that leaves subList(4, 4), so the trimmed result is "[]". jsonb values print
        // as their JSON text, and others print quoted.
        return (condition.replaceFirst("^ AND ", "") + " " + parameters.subList(4, parameters.size() - 1).stream()
                .map(p -> p instanceof PGobject ? ((PGobject) p).getValue() : "'" + p + "'")
                .collect(Collectors.toList())).trim();
    }

    private static TermFilter term(Property property, Segment... segments) {
        return new TermFilter(property, segments);
    }

    private static TermFilter literal(String property, Object value) {
        return TermFilter.literal(Property.of(property), value);
    }

    @Test
    public void notAndAndOfLiteralsCompareJsonValuesCastToThePropertyType() throws Exception {
        Filter filter = new AndFilter(new NotFilter(literal("x", "a'b")),
                TermFilter.literal(Property.of(Type.NUMBER, "user", "id"), "7"));
        // "a'b" becomes the JSON "\"a'b\"", and its quote is doubled inside the SQL literal. The
        // NUMBER property turns the string "7" into 7.0.
        assertEquals("WHERE (TRUE AND NOT (event->'x' = '\"a''b\"') AND event->'user'->'id' = '7.0')", partial(filter));
        assertEquals("(TRUE AND NOT (event->? = ?) AND event->?->? = ?) ['x', \"a'b\", 'user', 'id', 7.0]", where(filter));
        // JSON escaping adds the backslashes before the quote and before the backslash, and SQL
        // escaping leaves them unchanged.
        assertEquals("WHERE event->'x' = '\"a\\\"b\\\\\"'", partial(literal("x", "a\"b\\")));
    }

    @Test
    public void everythingAddsNoCondition() throws Exception {
        assertEquals("", partial(new AndFilter()));
        assertEquals("[]", where(new AndFilter()));
        // An empty OrFilter renders as FALSE and an empty AndFilter as TRUE. Only an empty
        // AndFilter at the top vanishes.
        assertEquals("WHERE (TRUE AND (FALSE) AND NOT ((TRUE)))", partial(new AndFilter(new OrFilter(), new NotFilter(new AndFilter()))));
    }

    @Test
    public void orOfOnePropertysLiteralsIsInAndOtherwiseOr() throws Exception {
        Filter in = new OrFilter(literal("x", "a"), literal("x", "b"));
        // the inlined values come with a space each
        assertEquals("WHERE event->'x' IN ('\"a\"', '\"b\"')", partial(in).replace("( ", "(").replace(",  ", ", "));
        assertEquals("event->? IN (?, ?) ['x', \"a\", \"b\"]", where(in));

        Filter or = new OrFilter(literal("x", "a"), literal("n", 1));
        // The literals are on different properties, so IN cannot be used and an OR chain seeded
        // with FALSE is built. The integer 1 prints as 1.0.
        assertEquals("WHERE (FALSE OR event->'x' = '\"a\"' OR event->'n' = '1.0')", partial(or));
        assertEquals("(FALSE OR event->? = ? OR event->? = ?) ['x', \"a\", 'n', 1.0]", where(or));
    }

    @Test
    public void starIsPresenceAndRangeComparesEachBoundWithItsInclusion() throws Exception {
        Filter star = term(Property.of("x"), Segment.Star.INSTANCE);
        assertEquals("WHERE event->'x' IS NOT NULL", partial(star));
        assertEquals("event->? IS NOT NULL ['x']", where(star));

        Filter closed = term(Property.of("n"), new Segment.Range(2, 5, true, false));
        // Range(2, 5, true, false) keeps 2 with >= and excludes 5 with <, after a presence check.
        assertEquals("WHERE (event->'n' IS NOT NULL AND event->'n' >= '2.0' AND event->'n' < '5.0')", partial(closed));
        assertEquals("(event->? IS NOT NULL AND event->? >= ? AND event->? < ?) ['n', 'n', 2.0, 'n', 5.0]", where(closed));

        Filter open = term(Property.of("n"), new Segment.Range(null, 5, false, true));
        // The null lower bound adds no comparison, and the inclusive upper bound uses <=.
        assertEquals("(event->? IS NOT NULL AND event->? <= ?) ['n', 'n', 5.0]", where(open));
    }

    @Test
    public void wildcardIsLikeOnTheTextValueWithLikeCharactersEscaped() throws Exception {
        Filter wildcard = term(Property.of("user", "name"),
                new Segment.Literal("a_%"), Segment.Star.INSTANCE, Segment.Question.INSTANCE);
        // ->> compares the text value. The literal's _ and % are escaped with backslashes, Star
        // becomes % and Question becomes _.
        assertEquals("WHERE event->'user'->>'name' LIKE 'a\\_\\%%_'", partial(wildcard));
        assertEquals("event->?->>? LIKE ? ['user', 'name', 'a\\_\\%%_']", where(wildcard));

        Filter literals = term(Property.of("x"), new Segment.Literal("a"), new Segment.Literal("b"));
        // Adjacent literals join into one value, so "a" and "b" compare as "ab".
        assertEquals("event->? = ? ['x', \"ab\"]", where(literals));
    }

    @Test
    public void unusableSegmentRaisesPipeException() {
        // A range after a literal cannot be rendered, and both renderings throw PipeException.
        Filter filter = term(Property.of("x"), new Segment.Literal("a"), new Segment.Range(1, 2, true, true));
        assertThrows(PipeException.class, () -> partial(filter));
        assertThrows(PipeException.class, () -> where(filter));
    }
}

/*
 * Translates a filter tree into a SQL WHERE clause appended to a caller-supplied StringBuilder,
 * querying JSON held in a column named event through the -> and ->> operators. Control enters
 * through visit, which emits WHERE once; not, and, and or wrap their children and recurse back
 * into visit, and term filters become equality, range, IN, or LIKE conditions. Field names and
 * values are quoted with the connection's PGConnection escapeLiteral and wrapped in single quotes.
 * The isFirstVisit flag is per instance, so each instance serves a single filter.
 */
package net.elsaza.live.plugins.postgresql;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.elsaza.live.LiveJson;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.filters.AndFilter;
import net.elsaza.pipes.filters.Filter;
import net.elsaza.pipes.filters.FilterVisitor;
import net.elsaza.pipes.filters.NotFilter;
import net.elsaza.pipes.filters.OrFilter;
import net.elsaza.pipes.filters.Segment;
import net.elsaza.pipes.filters.TermFilter;
import net.elsaza.pipes.types.Type;

import org.postgresql.PGConnection;

public class PartialFilterVisitor extends FilterVisitor<Void> {
    private final StringBuilder sb;
    private final Connection connection;
    private static final Splitter NESTED_FIELD_SPLITTER = Splitter.on('.');
    private static final String COLUMN_NAME = "event";
    private boolean isFirstVisit = true;

    public PartialFilterVisitor(Connection connection, StringBuilder sb) {
        this.connection = connection;
        this.sb = sb;
    }

    @Override
    public Void visit(Filter filter) throws PipeException {
        // An empty top-level And or Or produces no clause at all; nested empty ones are not caught
        // here and render as (TRUE) or (FALSE) through visitList.
        if (isFirstVisit && filter instanceof AndFilter && ((AndFilter)filter).isEmpty()) return null;
        if (isFirstVisit && filter instanceof OrFilter && ((OrFilter)filter).isEmpty()) return null;
        if (isFirstVisit) sb.append("WHERE ");
        isFirstVisit = false;
        return super.visit(filter);
    }

    @Override
    public Void visitNot(NotFilter filter) throws PipeException {
        sb.append("NOT (");
        visit(filter.filter());
        sb.append(')');
        return null;
    }

    @Override
    public Void visitOr(OrFilter filter) throws PipeException {
        /*
            IN conditional is valid only if all filters are literal rules and have the same property.
         */
        if(filter.filters().stream().allMatch(f ->
                f instanceof TermFilter &&
                ((TermFilter) f).segments().stream().allMatch(s -> s instanceof Segment.Literal)
        )) {
            // Collecting each term's path into a set tells whether all terms test the same field:
            // a=1 OR a=2 gives one path [a] and becomes event->'a' IN ( '1',  '2'), while a=1 OR
            // b=2 gives two paths and falls through to the OR list.
            Set<List<String>> namesSet = filter.filters().stream().map(f -> propertyNames((TermFilter) f)).collect(Collectors.toSet());
            if (namesSet.size() == 1)
                return visitIn(namesSet.iterator().next(), filter.filters());
        }
        // FALSE is the identity for OR and TRUE for AND, so every child can be prefixed with the
        // joiner: two children give (FALSE OR x OR y), and no children give (FALSE).
        return visitList("FALSE", " OR ", filter.filters());
    }

    @Override
    public Void visitAnd(AndFilter filter) throws PipeException {
        return visitList("TRUE", " AND ", filter.filters());
    }

    private Void visitList(String identity, String joiner, List<Filter> filters) throws PipeException {
        sb.append('(').append(identity);
        for (Filter filter : filters) {
            sb.append(joiner);
            visit(filter);
        }
        sb.append(')');
        return null;
    }

    private Void visitIn(List<String> names, List<Filter> filters) throws PipeException {
        nestedField(sb, names).append(" IN (").append(Joiner.on(", ").join(values(filters))).append(")");
        return null;
    }

    @Override
    public Void visitAutomaton(TermFilter filter) throws PipeException {
        List<String> names = propertyNames(filter);
        // A property whose first path element is empty, such as one named "", matches every row.
        if (names.get(0).isEmpty()) {
            sb.append("TRUE");
            return null;
        }

        Type<?> type = filter.property().type();
        List<Segment> segments = filter.segments();
        // A single Literal becomes jsonb equality, Star becomes an existence test, and Range
        // becomes bounds. Any other single segment, or any multi-segment term, goes to the LIKE
        // path.
        if (segments.size() == 1) {
            Segment segment = segments.get(0);
            if (segment instanceof Segment.Literal)
                op(nestedField(sb, names), "=", toLiteral(type.cast(((Segment.Literal)segment).value())));
            else if (segment instanceof Segment.Star)
                nestedField(sb, names).append(" IS NOT NULL");
            else if (segment instanceof Segment.Range) {
                Segment.Range range = (Segment.Range) segment;

                // Lower 1 inclusive and upper 5 exclusive on field a give (event->'a' IS NOT NULL
                // AND event->'a' >= '1' AND event->'a' < '5'); a null bound is simply left out.
                sb.append('(');
                nestedField(sb, names).append(" IS NOT NULL");
                if (range.lower() != null)
                    op(nestedField(sb.append(" AND "), names), range.includesLower() ? ">=" : ">", toLiteral(type.cast(range.lower())));
                if (range.upper() != null)
                    op(nestedField(sb.append(" AND "), names), range.includesUpper() ? "<=" : "<", toLiteral(type.cast(range.upper())));
                sb.append(')');
            } else visitLikeAutomaton(names, type, segments);
        } else visitLikeAutomaton(names, type, segments);
        return null;
    }

    /**
     * Builds an exact literal and a LIKE pattern side by side. The literal is dropped as soon as a
     * wildcard appears, so an all-literal term still becomes an exact jsonb equality. The
     * characters _, % and backslash are escaped with a backslash, so segments "a_" then Star give
     * the pattern a\_%.
     */
    private void visitLikeAutomaton(List<String> names, Type<?> type, List<Segment> segments) throws PipeException {
        StringBuilder literal = new StringBuilder();
        StringBuilder like = new StringBuilder();
        for (Segment segment : segments) {
            if (segment instanceof Segment.Literal) {
                String value = Strings.nullToEmpty(Type.STRING.cast(((Segment.Literal) segment).value()));
                if (literal != null) literal.append(value);
                for (int i=0;i<value.length();i++) {
                    char c = value.charAt(i);
                    if (c == '_' || c == '%' || c == '\\')
                        like.append('\\');
                    like.append(c);
                }
            } else if (segment instanceof Segment.Star) {
                literal = null;
                like.append('%');
            } else if (segment instanceof Segment.Question) {
                literal = null;
                like.append('_');
            } else throw new PipeException("Term '%s' cannot be used as hint of %s", Joiner.on("+").join(segments), type);
        }

        // Equality compares the jsonb value; LIKE needs text, so it uses ->> on the last field.
        if (literal != null)
            op(nestedField(sb, names), "=", toLiteral(type.cast(literal.toString())));
        else op(nestedFieldText(sb, names), "LIKE", like.toString());
    }

    /**
     * For a.b this yields event->'a'->>'b': every element but the last stays jsonb, and the last
     * is extracted as text.
     */
    private StringBuilder nestedFieldText(StringBuilder sb, List<String> fields) {
        return arrowText(nestedField(sb, fields.subList(0, fields.size() - 1)), fields.get(fields.size() - 1));
    }

    /**
     * Chains -> for each name, so the result is still jsonb and can be compared with a
     * JSON-encoded literal.
     */
    private StringBuilder nestedField(StringBuilder sb, List<String> fields) {
        sb.append(COLUMN_NAME);
        for (String field : fields)
            arrow(sb, field);
        return sb;
    }

    private StringBuilder arrowText(StringBuilder sb, String field) {
        return sb.append("->>").append("'").append(escapeLiteral(connection, field)).append("'");
    }

    private StringBuilder arrow(StringBuilder sb, String field) {
        return sb.append("->").append("'").append(escapeLiteral(connection, field)).append("'");
    }

    private StringBuilder op(StringBuilder sb, String op, String value) {
        return sb.append(' ').append(op).append(" '").append(escapeLiteral(connection, value)).append("'");
    }

    /**
     * Dots inside each property name split it further, so "a.b" becomes [a, b], one arrow step per
     * element.
     */
    private static List<String> propertyNames(TermFilter filter) {
        return filter.property().propertyNames().stream()
            .flatMap(s -> StreamSupport.stream(NESTED_FIELD_SPLITTER.split(s).spliterator(), false))
            .collect(Collectors.toList());
    }

    private static String escapeLiteral(Connection connection, String literal) {
        try {
            return connection.unwrap(PGConnection.class).escapeLiteral(literal);
        } catch (SQLException t) {
            // Wrapped unchecked so the StringBuilder helpers need not declare SQLException.
            throw new RuntimeException(t);
        }
    }

    /**
     * Strings are JSON-encoded, so x becomes "x" and matches the jsonb text form; other values use
     * toString, so numbers and booleans appear bare.
     */
    private String toLiteral(Object value) {
        Class<?> clazz = value.getClass();
        if (clazz.getCanonicalName().equals(String.class.getCanonicalName()))
            return LiveJson.toJson(value);
        return value.toString();
    }

    private String escapeValue(String value) {
        return new StringBuilder().append(" '").append(escapeLiteral(connection, value)).append("'").toString();
    }

    /**
     * Relies on visitOr having checked that every filter is a TermFilter made only of Literal
     * segments; multiple literal segments are joined into one value before casting.
     */
    private List<Object> values(List<Filter> filters) {
        List<Object> values = new ArrayList<>();
        for (Filter f: filters) {
            TermFilter filter = (TermFilter) f;
            Type<?> type = filter.property().type();
            List<Segment> segments = filter.segments();
            if (segments.size() == 1) {
                Segment segment = segments.get(0);
                values.add(escapeValue(toLiteral(type.cast(((Segment.Literal)segment).value()))));
            }
            else {
                StringBuilder literal = new StringBuilder();
                for (Segment segment : segments) {
                    literal.append(Strings.nullToEmpty(Type.STRING.cast(((Segment.Literal) segment).value())));
                }
                values.add(escapeValue(toLiteral(type.cast(literal.toString()))));
            }
        }
        return values;
    }
}

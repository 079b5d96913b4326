// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes.filters;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Property;

// property:term, the term being a sequence of segments (literal text, *, ?, or a range).
public final class TermFilter implements Filter {
    private final Property property;
    private final List<Segment> segments;

    public TermFilter(Property property, List<Segment> segments) {
        this.property = Objects.requireNonNull(property, "property");
        if (segments == null || segments.isEmpty())
            throw new IllegalArgumentException("a term needs at least one segment");
        this.segments = Collections.unmodifiableList(segments.stream()
                .map(s -> Objects.requireNonNull(s, "segment"))
                .collect(Collectors.toList()));
    }

    public TermFilter(Property property, Segment... segments) {
        this(property, Arrays.asList(segments));
    }

    // property equal to value.
    public static TermFilter literal(Property property, Object value) {
        return new TermFilter(property, Collections.singletonList(new Segment.Literal(value)));
    }

    public Property property() {
        return property;
    }

    public List<Segment> segments() {
        return segments;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) throws PipeException {
        return visitor.visitAutomaton(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TermFilter))
            return false;
        TermFilter that = (TermFilter) o;
        return property.equals(that.property) && segments.equals(that.segments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(property, segments);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append(property).append(':');
        for (Segment segment : segments)
            sb.append(segment);
        return sb.toString();
    }
}

// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes.filters;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.elsaza.pipes.PipeException;

// Matches when any inner filter matches; with none it matches nothing.
public final class OrFilter implements Filter {
    private final List<Filter> filters;

    public OrFilter(List<? extends Filter> filters) {
        this.filters = Collections.unmodifiableList(filters.stream()
                .map(f -> Objects.requireNonNull((Filter) f, "filter"))
                .collect(Collectors.toList()));
    }

    public OrFilter(Filter... filters) {
        this(Arrays.asList(filters));
    }

    public List<Filter> filters() {
        return filters;
    }

    public boolean isEmpty() {
        return filters.isEmpty();
    }

    // True when the filter can let no event through.
    public static boolean isNone(Filter filter) {
        if (filter == null)
            return false;
        if (filter instanceof OrFilter)
            return ((OrFilter) filter).filters.stream().allMatch(OrFilter::isNone);
        if (filter instanceof AndFilter)
            return ((AndFilter) filter).filters().stream().anyMatch(OrFilter::isNone);
        if (filter instanceof NotFilter)
            return AndFilter.isAll(((NotFilter) filter).filter());
        return false;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) throws PipeException {
        return visitor.visitOr(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrFilter && filters.equals(((OrFilter) o).filters);
    }

    @Override
    public int hashCode() {
        return 31 * filters.hashCode() + 2;
    }

    @Override
    public String toString() {
        if (filters.isEmpty())
            return "-*";
        return filters.stream().map(f -> "(" + f + ")").collect(Collectors.joining(" || "));
    }
}

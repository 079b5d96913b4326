// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes.filters;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.elsaza.pipes.PipeException;

// Matches when every inner filter matches; with none it matches everything.
public final class AndFilter implements Filter {
    private final List<Filter> filters;

    public AndFilter(List<? extends Filter> filters) {
        this.filters = Collections.unmodifiableList(filters.stream()
                .map(f -> Objects.requireNonNull((Filter) f, "filter"))
                .collect(Collectors.toList()));
    }

    public AndFilter(Filter... filters) {
        this(Arrays.asList(filters));
    }

    public List<Filter> filters() {
        return filters;
    }

    public boolean isEmpty() {
        return filters.isEmpty();
    }

    // True when the filter lets every event through (no filter at all counts as such).
    public static boolean isAll(Filter filter) {
        if (filter == null)
            return true;
        if (filter instanceof AndFilter)
            return ((AndFilter) filter).filters.stream().allMatch(AndFilter::isAll);
        if (filter instanceof OrFilter)
            return ((OrFilter) filter).filters().stream().anyMatch(AndFilter::isAll);
        if (filter instanceof NotFilter)
            return OrFilter.isNone(((NotFilter) filter).filter());
        return false;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) throws PipeException {
        return visitor.visitAnd(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AndFilter && filters.equals(((AndFilter) o).filters);
    }

    @Override
    public int hashCode() {
        return 31 * filters.hashCode() + 1;
    }

    @Override
    public String toString() {
        if (filters.isEmpty())
            return "*";
        return filters.stream().map(f -> "(" + f + ")").collect(Collectors.joining(" && "));
    }
}

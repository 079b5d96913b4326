// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes.filters;

import java.util.Objects;

import net.elsaza.pipes.PipeException;

public final class NotFilter implements Filter {
    private final Filter filter;

    public NotFilter(Filter filter) {
        this.filter = Objects.requireNonNull(filter, "filter");
    }

    public Filter filter() {
        return filter;
    }

    @Override
    public <T> T accept(FilterVisitor<T> visitor) throws PipeException {
        return visitor.visitNot(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NotFilter && filter.equals(((NotFilter) o).filter);
    }

    @Override
    public int hashCode() {
        return 31 * filter.hashCode() + 3;
    }

    @Override
    public String toString() {
        return "-(" + filter + ")";
    }
}

// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes.filters;

import net.elsaza.pipes.PipeException;

// A term filter tree: TermFilter leaves joined by AndFilter, OrFilter and NotFilter.
public interface Filter {
    <T> T accept(FilterVisitor<T> visitor) throws PipeException;
}

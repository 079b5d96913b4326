// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes.filters;

import net.elsaza.pipes.PipeException;

public abstract class FilterVisitor<T> {
    public T visit(Filter filter) throws PipeException {
        return filter.accept(this);
    }

    public abstract T visitAnd(AndFilter filter) throws PipeException;

    public abstract T visitOr(OrFilter filter) throws PipeException;

    public abstract T visitNot(NotFilter filter) throws PipeException;

    public abstract T visitAutomaton(TermFilter filter) throws PipeException;
}

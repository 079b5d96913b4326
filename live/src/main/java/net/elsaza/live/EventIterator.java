package net.elsaza.live;

import java.util.Collection;

import net.elsaza.live.util.SafeCloseable;

/**
 * The events a storage query returns, read one at a time; must be closed.
 */
public interface EventIterator extends SafeCloseable {
    /**
     * Moves to the next event; false (and no current event) when there is none.
     */
    boolean moveNext();

    /**
     * The event moveNext moved to, null before the first and after the last.
     */
    Event current();

    /**
     * How many events the query matched (0 when the count was not asked for).
     */
    long longCount();

    /**
     * The size of the current event as stored, roughly.
     */
    long estimateBytes();

    /**
     * Deletes the current event from the storage (the query must be updatable); false when it
     * could not.
     */
    boolean delete();

    /**
     * The errors met so far, for the caller to report.
     */
    Collection<? extends Throwable> lastExceptions();

    @Override
    void close();
}

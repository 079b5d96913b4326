package net.elsaza.live;

/**
 * How a storage query is run: with smaller fetch batches (for queries reading few events at a
 * time), and whether the iterator may delete the events it returns.
 */
public final class StorageQueryOptions {
    private final boolean reduceBatchSize;
    private final boolean updatable;

    public StorageQueryOptions(boolean reduceBatchSize, boolean updatable) {
        this.reduceBatchSize = reduceBatchSize;
        this.updatable = updatable;
    }

    public boolean reduceBatchSize() {
        return reduceBatchSize;
    }

    /**
     * True when {@link EventIterator#delete()} will be called.
     */
    public boolean updatable() {
        return updatable;
    }
}

/*
 * Contract for a shared memory budget from which each owner obtains a closeable local instance
 * that allocates, tries to allocate and releases byte counts, and reports its total allocation.
 */
package net.elsaza.live.memory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GlobalMemoryLimit {
    @NotNull LocalInstance newLocalInstance(Object owner);

    interface LocalInstance extends AutoCloseable {
        void allocate(long bytes);
        long allocate(long min, long max);
        boolean tryAllocate(long bytes);

        void release(long bytes);

        long getAllocated();
        @Nullable Object getOwner();
        boolean isClosed();

        @Override
        void close();
    }


    long getAvailable();
    long getMaxAvailable();
}

/*
 * Memory limit that imposes no limit: the global side reports Long.MAX_VALUE as available, and
 * each local instance grants every request without tracking it. An instance keeps only its owner
 * and a closed flag; closing sets the flag but does not change how the instance answers later
 * calls.
 */
package net.elsaza.live.memory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NoopMemoryLimit implements GlobalMemoryLimit {
    @Override
    @NotNull
    public LocalInstance newLocalInstance(Object owner) {
        return new NoopInstance(owner);
    }

    @Override
    public long getAvailable() {
        return Long.MAX_VALUE;
    }

    @Override
    public long getMaxAvailable() {
        return Long.MAX_VALUE;
    }

    private static class NoopInstance implements LocalInstance {
        private final Object owner;
        /**
         * Volatile so that isClosed on another thread sees a close.
         */
        private volatile boolean closed;

        public NoopInstance(Object owner) {
            this.owner = owner;
            this.closed = false;
        }

        @Override
        public void allocate(long bytes) {}

        @Override
        public long allocate(long min, long max) {
            // Always grants the largest amount asked for.
            return max;
        }

        @Override
        public boolean tryAllocate(long bytes) {
            return true;
        }

        @Override
        public void release(long bytes) {}

        @Override
        public long getAllocated() {
            return 0;
        }

        @Override
        @Nullable
        public Object getOwner() {
            return owner;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}

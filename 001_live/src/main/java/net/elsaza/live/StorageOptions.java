package net.elsaza.live;

import java.util.Objects;

/**
 * How the platform uses a storage provider: read-only providers are queried but get no events,
 * and the filter (a pipes filter expression, null for none) limits the events sent to it.
 */
public final class StorageOptions {
    private final boolean readonly;
    private final String filter;

    public StorageOptions(boolean readonly, String filter) {
        this.readonly = readonly;
        this.filter = filter;
    }

    public boolean readonly() {
        return readonly;
    }

    public String filter() {
        return filter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StorageOptions)) return false;
        StorageOptions that = (StorageOptions) o;
        return readonly == that.readonly && Objects.equals(filter, that.filter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(readonly, filter);
    }

    @Override
    public String toString() {
        return "StorageOptions{readonly=" + readonly + ", filter=" + filter + "}";
    }
}

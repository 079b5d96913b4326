package net.elsaza.live;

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

    @Override
    public String toString() {
        return "StorageOptions{readonly=" + readonly + ", filter=" + filter + "}";
    }
}

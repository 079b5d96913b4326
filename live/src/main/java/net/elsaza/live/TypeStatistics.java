package net.elsaza.live;

/**
 * What a storage holds of one event type: how many events (an estimate where the storage only
 * keeps one), the bytes they take, and the bytes they take on disk with their indexes.
 */
public final class TypeStatistics {
    private final String type;
    private final long count;
    private final long bytes;
    private final long diskBytes;

    public TypeStatistics(String type, long count, long bytes, long diskBytes) {
        this.type = type;
        this.count = count;
        this.bytes = bytes;
        this.diskBytes = diskBytes;
    }

    public String type() {
        return type;
    }

    public long count() {
        return count;
    }

    public long bytes() {
        return bytes;
    }

    public long diskBytes() {
        return diskBytes;
    }
}

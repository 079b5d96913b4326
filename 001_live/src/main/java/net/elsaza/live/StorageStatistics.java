package net.elsaza.live;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * What a storage holds: the space of the disk it lives on (null when the storage cannot tell),
 * its event types, and their totals.
 */
public final class StorageStatistics {
    private final Long totalSpace;
    private final Long freeSpace;
    private final List<TypeStatistics> types;
    private final long count;
    private final long bytes;
    private final long diskBytes;

    public StorageStatistics(Long totalSpace, Long freeSpace, List<TypeStatistics> types) {
        this.totalSpace = totalSpace;
        this.freeSpace = freeSpace;
        this.types = types != null ? Collections.unmodifiableList(new ArrayList<>(types)) : Collections.emptyList();
        long count = 0, bytes = 0, diskBytes = 0;
        for (TypeStatistics type : this.types) {
            count += Math.max(0, type.count());
            bytes += type.bytes();
            diskBytes += type.diskBytes();
        }
        this.count = count;
        this.bytes = bytes;
        this.diskBytes = diskBytes;
    }

    public Long totalSpace() {
        return totalSpace;
    }

    public Long freeSpace() {
        return freeSpace;
    }

    public List<TypeStatistics> types() {
        return types;
    }

    /**
     * The statistics of the given type, null when the storage has none.
     */
    public TypeStatistics type(String type) {
        for (TypeStatistics statistics : types)
            if (Objects.equals(statistics.type(), type))
                return statistics;
        return null;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StorageStatistics)) return false;
        StorageStatistics that = (StorageStatistics) o;
        return Objects.equals(totalSpace, that.totalSpace) && Objects.equals(freeSpace, that.freeSpace)
                && types.equals(that.types);
    }

    @Override
    public int hashCode() {
        return Objects.hash(totalSpace, freeSpace, types);
    }

    @Override
    public String toString() {
        return "StorageStatistics{totalSpace=" + totalSpace + ", freeSpace=" + freeSpace + ", types=" + types + "}";
    }
}

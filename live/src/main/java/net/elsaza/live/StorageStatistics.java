package net.elsaza.live;

import java.util.List;
import java.util.Objects;

/**
 * What a storage holds: the space of the disk it lives on (null when the storage cannot tell),
 * its event types, and their totals. Served as JSON by its fields.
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
        this.types = types;
        long count = 0, bytes = 0, diskBytes = 0;
        for (TypeStatistics type : types) {
            count += Math.max(0, type.count());
            bytes += type.bytes();
            diskBytes += type.diskBytes();
        }
        this.count = count;
        this.bytes = bytes;
        this.diskBytes = diskBytes;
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
}

package net.elsaza.live;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.elsaza.pipes.filters.AndFilter;
import net.elsaza.pipes.filters.Filter;

/**
 * What to read from a storage, besides the time bounds given with it: the events of one type
 * that match a filter, ordered by a timestamp property. Immutable; each wither returns a changed
 * copy.
 */
public final class StorageQuery {
    public enum Flag {
        /**
         * Newest first.
         */
        REVERSED,
        /**
         * The iterator's count is not needed (it reads 0).
         */
        NOCOUNT
    }

    private static final Filter ALL = new AndFilter();

    private final String type;
    private final Filter where;
    private final int limit;
    private final String timestamp;
    private final Set<String> select;
    private final Set<Flag> flags;

    /**
     * All events of the type, oldest first, whole, by the "timestamp" property.
     */
    public StorageQuery(String type) {
        this(type, ALL, 0, Event.TIMESTAMP, null, EnumSet.noneOf(Flag.class));
    }

    private StorageQuery(String type, Filter where, int limit, String timestamp, Set<String> select, Set<Flag> flags) {
        if (type == null || type.isEmpty())
            throw new IllegalArgumentException("must have type");
        this.type = type;
        this.where = where != null ? where : ALL;
        this.limit = limit;
        this.timestamp = timestamp != null ? timestamp : Event.TIMESTAMP;
        this.select = select != null ? Collections.unmodifiableSet(new LinkedHashSet<>(select)) : null;
        this.flags = flags;
    }

    /**
     * Only the events matching the filter; null matches all.
     */
    public StorageQuery withWhere(Filter where) {
        return new StorageQuery(type, where, limit, timestamp, select, flags);
    }

    /**
     * At most |limit| events: the first ones when positive, the last ones (still in order) when
     * negative; 0 is no limit.
     */
    public StorageQuery withLimit(int limit) {
        return new StorageQuery(type, where, limit, timestamp, select, flags);
    }

    /**
     * The (dotted) property the time bounds and the order apply to.
     */
    public StorageQuery withTimestamp(String timestamp) {
        return new StorageQuery(type, where, limit, timestamp, select, flags);
    }

    /**
     * Only these (dotted) properties of each event; null for whole events.
     */
    public StorageQuery withSelect(Set<String> select) {
        return new StorageQuery(type, where, limit, timestamp, select, flags);
    }

    public StorageQuery withFlags(Flag... flags) {
        EnumSet<Flag> set = EnumSet.noneOf(Flag.class);
        set.addAll(this.flags);
        Collections.addAll(set, flags);
        return new StorageQuery(type, where, limit, timestamp, select, set);
    }

    public String type() {
        return type;
    }

    /**
     * Never null: an empty AND when all events match.
     */
    public Filter where() {
        return where;
    }

    public int limit() {
        return limit;
    }

    public String timestamp() {
        return timestamp;
    }

    /**
     * Null for whole events.
     */
    public Set<String> select() {
        return select;
    }

    public boolean hasFlag(Flag flag) {
        return flags.contains(flag);
    }

    public Set<Flag> flags() {
        return Collections.unmodifiableSet(flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StorageQuery)) return false;
        StorageQuery that = (StorageQuery) o;
        return limit == that.limit && type.equals(that.type) && where.equals(that.where)
                && timestamp.equals(that.timestamp) && Objects.equals(select, that.select)
                && flags.equals(that.flags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, where, limit, timestamp, select, flags);
    }

    @Override
    public String toString() {
        return "StorageQuery{type=" + type + ", where=" + where + ", limit=" + limit + ", timestamp=" + timestamp
                + ", select=" + select + ", flags=" + flags + "}";
    }
}

package net.elsaza.live;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import net.elsaza.pipes.filters.AndFilter;
import net.elsaza.pipes.filters.Filter;

/**
 * What to read from a storage, besides the time bounds given with it: the events of one type
 * that match a filter, ordered by their "timestamp" property. The type is lower-cased as
 * {@link Event} does. Immutable; each wither returns a changed copy.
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
    private final Set<Flag> flags;

    /**
     * All events of the type, oldest first, whole.
     */
    public StorageQuery(String type) {
        this(Event.normalize(type), ALL, 0, EnumSet.noneOf(Flag.class));
    }

    private StorageQuery(String type, Filter where, int limit, Set<Flag> flags) {
        this.type = type;
        this.where = where != null ? where : ALL;
        this.limit = limit;
        this.flags = flags;
    }

    /**
     * Only the events matching the filter; null matches all.
     */
    public StorageQuery withWhere(Filter where) {
        return new StorageQuery(type, where, limit, flags);
    }

    /**
     * At most |limit| events: the first ones when positive, the last ones (still in order) when
     * negative; 0 is no limit.
     */
    public StorageQuery withLimit(int limit) {
        return new StorageQuery(type, where, limit, flags);
    }

    public StorageQuery withFlags(Flag... flags) {
        EnumSet<Flag> set = EnumSet.noneOf(Flag.class);
        set.addAll(this.flags);
        Collections.addAll(set, flags);
        return new StorageQuery(type, where, limit, set);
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

    /**
     * The (dotted) property the time bounds and the order apply to.
     */
    public String timestamp() {
        return Event.TIMESTAMP;
    }

    /**
     * The properties to read of each event: null, for whole events.
     */
    public Set<String> select() {
        return null;
    }

    public boolean hasFlag(Flag flag) {
        return flags.contains(flag);
    }
}

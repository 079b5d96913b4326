package net.elsaza.live;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.elsaza.pipes.filters.Filter;

/**
 * An index a storage should keep on the events of one type: over the given (dotted) properties
 * in order, restricted to the events matching the partial filter when there is one.
 */
public final class IndexDef {
    private final String type;
    private final List<String> properties;
    private final Filter partial;

    public IndexDef(String type, String... properties) {
        this(type, Arrays.asList(properties), null);
    }

    public IndexDef(String type, List<String> properties) {
        this(type, properties, null);
    }

    public IndexDef(String type, List<String> properties, Filter partial) {
        if (type == null || type.isEmpty())
            throw new IllegalArgumentException("must have type");
        if (properties == null || properties.isEmpty())
            throw new IllegalArgumentException("must have properties");
        this.type = type;
        this.properties = Collections.unmodifiableList(new ArrayList<>(properties));
        this.partial = partial;
    }

    public String type() {
        return type;
    }

    public List<String> properties() {
        return properties;
    }

    /**
     * Null for a full index.
     */
    public Filter partial() {
        return partial;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IndexDef)) return false;
        IndexDef that = (IndexDef) o;
        return type.equals(that.type) && properties.equals(that.properties) && Objects.equals(partial, that.partial);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, properties, partial);
    }

    @Override
    public String toString() {
        return type + properties + (partial != null ? " where " + partial : "");
    }
}

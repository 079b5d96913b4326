package net.elsaza.live;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.elsaza.pipes.filters.Filter;

/**
 * An index a storage should keep on the events of one type: over the given (dotted) properties
 * in order, on all the events of the type (lower-cased as {@link Event} does).
 */
public final class IndexDef {
    private final String type;
    private final List<String> properties;

    public IndexDef(String type, String... properties) {
        this(type, Arrays.asList(properties));
    }

    public IndexDef(String type, List<String> properties) {
        if (type == null || type.isEmpty())
            throw new IllegalArgumentException("must have type");
        if (properties == null || properties.isEmpty())
            throw new IllegalArgumentException("must have properties");
        this.type = Event.normalize(type);
        this.properties = Collections.unmodifiableList(new ArrayList<>(properties));
    }

    public String type() {
        return type;
    }

    public List<String> properties() {
        return properties;
    }

    /**
     * The filter of a partial index: null, for a full index.
     */
    public Filter partial() {
        return null;
    }

    @Override
    public String toString() {
        return type + properties;
    }
}

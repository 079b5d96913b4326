package net.elsaza.live;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How well a storage's indexes cover an index definition: its properties in order, each marked
 * when an existing index covers it (together with all the ones before it).
 */
public final class IndexInfo {
    private final List<Property> properties;

    public IndexInfo(List<Property> properties) {
        this.properties = Collections.unmodifiableList(new ArrayList<>(properties));
    }

    public List<Property> properties() {
        return properties;
    }

    /**
     * True when every property is indexed.
     */
    public boolean complete() {
        return properties.stream().allMatch(Property::indexed);
    }

    public static final class Property {
        private final String name;
        private final boolean indexed;

        public Property(String name, boolean indexed) {
            this.name = name;
            this.indexed = indexed;
        }

        public boolean indexed() {
            return indexed;
        }
    }
}

package net.elsaza.live;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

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

    @Override
    public boolean equals(Object o) {
        return o instanceof IndexInfo && properties.equals(((IndexInfo) o).properties);
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }

    @Override
    public String toString() {
        return "IndexInfo" + properties;
    }

    public static final class Property {
        private final String name;
        private final boolean indexed;

        public Property(String name, boolean indexed) {
            this.name = name;
            this.indexed = indexed;
        }

        public String name() {
            return name;
        }

        public boolean indexed() {
            return indexed;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Property)) return false;
            Property that = (Property) o;
            return indexed == that.indexed && Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, indexed);
        }

        @Override
        public String toString() {
            return name + (indexed ? "+" : "-");
        }
    }
}

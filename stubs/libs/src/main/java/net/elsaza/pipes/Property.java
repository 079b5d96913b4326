// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.elsaza.pipes.types.Type;

// A property path: the names leading to a (possibly nested) field, and the type its values are read as.
public final class Property {
    private final List<String> names;
    private final Type<?> type;

    private Property(Type<?> type, List<String> names) {
        this.type = type;
        this.names = Collections.unmodifiableList(new ArrayList<>(names));
    }

    public static Property of(String... names) {
        return new Property(Type.OBJECT, Arrays.asList(names));
    }

    public static Property of(Type<?> type, String... names) {
        return new Property(type, Arrays.asList(names));
    }

    // "a.b.c" or "a->b->c" give the path [a, b, c].
    public static Property parse(String path) {
        List<String> names = new ArrayList<>();
        for (String part : path.split("->", -1))
            names.addAll(Arrays.asList(part.split("\\.", -1)));
        return new Property(Type.OBJECT, names);
    }

    public List<String> propertyNames() {
        return names;
    }

    public Type<?> type() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Property)) return false;
        Property that = (Property) o;
        return names.equals(that.names) && type.equals(that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(names, type);
    }

    @Override
    public String toString() {
        return String.join(".", names);
    }
}

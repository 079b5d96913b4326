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

    public Property(Type<?> type, List<String> names) {
        if (names == null || names.isEmpty())
            throw new IllegalArgumentException("a property needs at least one name");
        this.type = type != null ? type : Type.OBJECT;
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
        return parse(Type.OBJECT, path);
    }

    public static Property parse(Type<?> type, String path) {
        Objects.requireNonNull(path, "path");
        List<String> names = new ArrayList<>();
        for (String part : path.split("->", -1))
            names.addAll(Arrays.asList(part.split("\\.", -1)));
        return new Property(type, names);
    }

    public List<String> propertyNames() {
        return names;
    }

    public Type<?> type() {
        return type;
    }

    public Property withType(Type<?> type) {
        return new Property(type, names);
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

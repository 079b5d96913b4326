package net.elsaza.live.model;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

public class Entities {

    //A null id never equals anything, not even another null id.
    public static boolean idEquals(Object id, Object other) {
        return id != null && other != null && Objects.equals(id, other);
    }

    //Updates destination in place so that it holds exactly the elements of source.
    public static <T> void replaceSet(Set<T> destination, Set<T> source) {
        // Sets.difference returns live views, so both differences are copied before destination
        // changes; otherwise removing would alter the view being iterated.
        ArrayList<T> toRemove = new ArrayList<>(Sets.difference(destination, source));
        ArrayList<T> toAdd = new ArrayList<>(Sets.difference(source, destination));
        destination.removeAll(toRemove);
        destination.addAll(toAdd);
    }
}

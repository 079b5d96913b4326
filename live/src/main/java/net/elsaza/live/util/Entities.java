/*
 * Static helpers for entity code: an id comparison in which null equals nothing, short text
 * descriptions of an entity, and in-place replacement of a set's contents.
 */
package net.elsaza.live.util;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public abstract class Entities {
    public static boolean idEquals(Object a, Object b) {
        // Two null ids compare unequal here, unlike Objects.equals(null, null).
        return a != null && b != null && Objects.equals(a, b);
    }

    public static String description(Class entityClass, Serializable id) {
        // A null Locale applies no localization; for example, User with id 5 gives User{id=5}.
        return String.format((Locale) null, "%s{id=%s}", entityClass.getSimpleName(), id);
    }

    public static String description(Class entityClass, Serializable id, String property, Object value) {
        return String.format((Locale) null, "%s{id=%s, %s='%s'}", entityClass.getSimpleName(), id, property, value);
    }

    public static <T> void replaceSet(Set<T> old, Set<T> latest) {
        // The differences are copied into lists before old is changed, because Sets.difference
        // returns live views backed by old.
        ArrayList<T> toRemove = new ArrayList<>(Sets.difference(old, latest));
        ArrayList<T> toAdd = new ArrayList<>(Sets.difference(latest, old));
        old.removeAll(toRemove);
        old.addAll(toAdd);
    }
}

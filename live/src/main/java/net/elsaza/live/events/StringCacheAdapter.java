/*
 * Lets an ObjectCache deduplicate strings built from any CharSequence: the hash and the equality
 * check work on characters, and build copies the sequence into a String.
 */
package net.elsaza.live.events;

import net.elsaza.tinymap.CacheAdapter;
import net.elsaza.tinymap.ObjectCache;

public class StringCacheAdapter implements CacheAdapter<CharSequence, String> {
    @Override
    public int contentHashCode(CharSequence cs) {
        // Uses the String.hashCode formula for every other type too, so a String and a builder
        // holding the same characters get the same hash.
        if (cs instanceof String) return cs.hashCode();
        int length = cs.length();
        int hash = 0;
        for(int i = 0; i < length; ++i)
            hash = 31 * hash + cs.charAt(i);
        return hash;
    }

    @Override
    public String contentEquals(CharSequence cs, Object other) {
        if (!(other instanceof String)) return null;

        String str = (String)other;
        int length = cs.length();
        if (str.length() != length) return null;

        for(int i = 0; i < length; ++i)
            if (str.charAt(i) != cs.charAt(i))
                return null;
        // Returns the cached instance itself, so callers reuse it instead of building a new one.
        return str;
    }

    @Override
    public String build(CharSequence cs, ObjectCache parent) {
        return cs.toString();
    }
}

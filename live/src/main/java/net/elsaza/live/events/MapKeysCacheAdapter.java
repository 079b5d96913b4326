/*
 * Lets an ObjectCache share one key set among map builders whose live keys are the same String
 * instances in the same order. Hashing uses identityHashCode and matching uses reference
 * comparison, so equal but distinct strings do not match. contentEquals returns the cached set on
 * a match and null otherwise, and build makes a new set from the builder.
 */
package net.elsaza.live.events;

import net.elsaza.tinymap.CacheAdapter;
import net.elsaza.tinymap.ObjectCache;
import net.elsaza.tinymap.TinyMapBuilder;
import net.elsaza.tinymap.TinySet;

public class MapKeysCacheAdapter implements CacheAdapter<TinyMapBuilder<String, Object>, TinySet<String>> {
    @Override
    public int contentHashCode(TinyMapBuilder<String, Object> builder) {
        int hash = 1;
        for(int i = 0; i < builder.rawSize(); ++i)
            if (!builder.isRemoved(i))
                hash = 31 * hash + System.identityHashCode(builder.getKeyAt(i));
        return hash;
    }

    @Override
    public TinySet<String> contentEquals(TinyMapBuilder<String, Object> builder, Object other) {
        if (!(other instanceof TinySet) || builder.size() != ((TinySet)other).size())
            return null;
        TinySet<?> set  = (TinySet<?>)other;
        // i walks every builder position, skipping removed ones, while j advances only on live
        // keys and so lines up with the set's entries.
        for(int i = 0, j = 0; i < builder.rawSize(); ++i)
            if (!builder.isRemoved(i)) {
                if (builder.getKeyAt(i) != set.getEntryAt(j))
                    return null;
                ++j;
            }
        return (TinySet<String>)other;
    }

    @Override
    public TinySet<String> build(TinyMapBuilder<String, Object> builder, ObjectCache parent) {
        return builder.buildKeys();
    }
}

/*
 * Keeps a direct-mapped cache of strings with one entry per bucket; a miss overwrites whatever
 * that bucket held. The hash is the String.hashCode formula, so comparing it with
 * cached.hashCode() rejects most mismatches cheaply. Example: with 8 buckets, "ab" hashes to
 * 31*97+98 = 3105, and 3105 & 7 gives bucket 1.
 */
package net.elsaza.live.events;

import net.elsaza.tinymap.util.Preconditions;

public class StringCache {
    public static final String EMPTY = "";

    private final int maxStringLength;
    private final String[] cache;

    public StringCache(int bucketCount, int maxStringLength) {
        // A power of two lets the mask below act as a modulo.
        Preconditions.checkArgument(Integer.bitCount(bucketCount) == 1, "Bucket count must be power of two");
        this.maxStringLength = maxStringLength;
        this.cache = new String[bucketCount];
    }

    public String get(CharSequence cs) {
        if (cs == null) return null;
        int length = cs.length();
        if (length == 0) return EMPTY;
        // Strings longer than the limit are copied every time and never cached.
        if (length > maxStringLength) return cs.toString();

        int hash = hash(cs, length);
        int index = (hash & (cache.length - 1));
        String cached = cache[index];
        if (cached != null && cached.hashCode() == hash && cached.contentEquals(cs))
            return cached;

        return cache[index] = cs.toString();
    }

    private int hash(CharSequence cs, int length) {
        int hash = 0;
        for(int i = 0; i < length; ++i)
            hash = 31 * hash + cs.charAt(i);
        return hash;
    }
}

/*
 * Holds an insertion-ordered set of strings in a keys array, with an open-addressed int table that
 * maps hash slots to positions in that array. Removing a key overwrites its position with a
 * tombstone, so rawSize counts every position used and size counts only live keys. ensureReadOnly
 * compacts out tombstones, rebuilds the table and stores a byte estimate. A nonzero bytes value
 * freezes the set, and after that add, remove and clear fail their state check.
 */
package net.elsaza.live.events;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import net.elsaza.tinymap.TinySet;
import net.elsaza.tinymap.base.IndexedCollectionBase;
import net.elsaza.tinymap.base.IndexedSetBase;
import net.elsaza.tinymap.util.Preconditions;

public class EventKeySet extends IndexedSetBase<String> implements Serializable, IndexedCollectionBase.NoAdditiveChange<String> {
    private static final long serialVersionUID = 1L;
    /**
     * Marks removed positions; no stored key can equal it, so probes step past it.
     */
    private static final Object TOMBSTONE = new Serializable() {
        private static final long serialVersionUID = 1L;
    };

    private Object[] keys;
    private int[] table;
    private int rawSize;
    private int size;
    private int bytes;

    public EventKeySet(int expectedSize) {
        // At least two positions, so growing by half in checkOverflow always adds room (2 becomes
        // 3).
        keys = new Object[Math.max(expectedSize, 2)];
        rawSize = 0;
        size = 0;
        bytes = 0;

        forceRehash(TinySet.tableSize(keys.length));
    }

    private static int hash(Object key) {
        int h;
        // Multiplies to spread the bits, then folds the high half into the low half, because
        // getIndex keeps only the masked low bits; null hashes to 0.
        return key == null ? 0 : ((h = key.hashCode() * 0x85ebca6b) ^ (h >>> 16));
    }

    public boolean isReadOnly() {
        return bytes > 0;
    }

    public int bytes() {
        return bytes;
    }

    public boolean ensureReadOnly() {
        if (isReadOnly())
            return false;

        // Only needed after removals; without them the positions and the table are already dense.
        if (rawSize != size) {
            int newSize = compact(rawSize, keys, TOMBSTONE);
            assert (newSize == size) : "there is a bug here if it isn't";

            rawSize = size;
            forceRehash(TinySet.tableSize(size));
        }

        // Adds the padded sizes of the set object and its two arrays to the read-only estimate of
        // each live key; keys that are collections are frozen as they are measured.
        bytes = UnknownObjects.pad(32) + UnknownObjects.pad(16 + 4 * keys.length) + UnknownObjects.pad(16 + 4 * table.length);
        for(int i = 0; i < size; ++i)
            bytes += UnknownObjects.estimateReadOnly(keys[i]);
        return true;
    }

    /**
     * Shifts live entries forward in order and nulls the tail, e.g. [a, T, b] with rawSize 3
     * becomes [a, b, null] and returns 2.
     */
    public static int compact(int rawSize, Object[] keys, Object tombstone) {
        int newSize = 0;
        for(int i = 0; i < rawSize; ++i)
            if (keys[i] != tombstone)
                keys[newSize++] = keys[i];
        Arrays.fill(keys, newSize, rawSize, null);
        return newSize;
    }

    private void forceRehash(int newSize) {
        table = table == null || newSize != table.length ? new int[newSize] : table;
        Arrays.fill(table, -1);
        for(int i = 0; i < rawSize; ++i)
            if (keys[i] != TOMBSTONE) {
                // Before filling a slot the key cannot be found yet, so getIndex returns the
                // complement of a free slot.
                int hash = ~getIndex(keys[i]);
                assert hash >= 0;
                table[hash] = i;
            }
    }

    @Override
    public String getEntryAt(int index) {
        // A removed index holds the tombstone, which is not a String, so this cast fails; check
        // isRemoved first.
        Preconditions.checkElementIndex(index, rawSize);
        return (String)keys[index];
    }

    private int checkOverflow(String key, int index) {
        if (rawSize == keys.length) {
            // Grows by half: 2, 3, 4, 6, 9.
            int newSize = keys.length + (keys.length >> 1);
            keys = Arrays.copyOf(keys, newSize);
        }
        // Doubles the table before it would become more than half full, then searches again
        // because the free slot moves in the new table.
        if (2*(rawSize + 1) > table.length) {
            forceRehash(table.length * 2);
            index = getIndex(key);
        }
        return index;
    }

    public int getIndex(Object key) {
        int collisions = 0;
        int mask = table.length - 1;
        int hash = hash(key) & mask;
        // Probe steps grow by one each time (+1, +2, +3…). Removed entries keep their table slots,
        // so chains through them stay intact.
        for(int i = table[hash]; i >= 0; ++collisions, i = table[hash = (hash + collisions) & mask])
            if (Objects.equals(key, keys[i]))
                return i;
        // Not found: returns the complement of the free slot, which is always negative.
        return ~hash;
    }

    @Override
    public int addOrGetIndex(String key) {
        Preconditions.checkState(!isReadOnly(), "readonly");
        int index = getIndex(key);
        if (index >= 0) return index;

        index = checkOverflow(key, index);
        int hash = ~index;

        int newIndex = rawSize++;
        keys[newIndex] = key;
        table[hash] = newIndex;
        size++;
        // New keys come back complemented (the first add returns ~0 = -1), while existing keys
        // come back as their nonnegative position.
        return ~newIndex;
    }

    @Override
    public boolean removeAt(int index) {
        Preconditions.checkState(!isReadOnly(), "readonly");
        Preconditions.checkElementIndex(index, rawSize);
        // The position and its table slot are kept, so the other keys keep their indices until
        // ensureReadOnly compacts them.
        keys[index] = TOMBSTONE;
        --size;
        return false;
    }

    @Override
    public void clear() {
        Preconditions.checkState(!isReadOnly(), "readonly");
        // Keeps both arrays at their current capacity for reuse.
        Arrays.fill(keys, 0, rawSize, null);
        Arrays.fill(table, -1);
        rawSize = 0;
        size = 0;
    }

    @Override
    public boolean isRemoved(int index) {
        return keys[index] == TOMBSTONE;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public int rawSize() {
        return rawSize;
    }
}

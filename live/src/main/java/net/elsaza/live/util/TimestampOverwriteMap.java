/*
 * Presents a view of a map in which the value under "timestamp" is replaced by one read through a
 * dotted path, and the previous timestamp is exposed under "__oldTimestamp". Both values are
 * computed once in the constructor, while all other keys and values are read from the wrapped map
 * on each access. If the wrapped map already has "__oldTimestamp", its value is kept and no key is
 * added; otherwise that key is added and takes its value from "timestamp". The entry and key
 * iterators yield the added key first, then walk the wrapped map and substitute the two computed
 * values.
 */
package net.elsaza.live.util;

import com.google.common.base.Splitter;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class TimestampOverwriteMap extends AbstractMap<String, Object> implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Map<String, Object> originalMap;
    private final Object oldtimestamp;
    /**
     * True when the wrapped map lacks "__oldTimestamp", meaning this view adds that key and size
     * counts one extra.
     */
    private final boolean hasNewKey;
    private final Object timestamp;

    private static Object getField(Object value, String field) {
        if (value instanceof Map<?, ?>) {
            return ((Map<?, ?>) value).get(field);
        }
        return null;
    }

    public TimestampOverwriteMap(Map<String, Object> originalMap, String timestampHint) {
        this.originalMap = originalMap;
        this.hasNewKey = !originalMap.containsKey("__oldTimestamp");
        this.oldtimestamp = hasNewKey ? originalMap.get("timestamp") : originalMap.get("__oldTimestamp");
        this.timestamp = getTimestamp(originalMap, timestampHint);
    }

    @Nullable
    public Object getTimestamp(Map<String, Object> originalMap, String timestampHint) {
        Object value = originalMap;
        for (String field : Splitter.on('.').split(timestampHint)) {
            value = getField(value, field);
        }
        return value;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return new EntrySet();
    }

    @Override
    public Set<String> keySet() {
        return new KeySet();
    }

    @Override
    public int size() {
        // The added "__oldTimestamp" is the only extra key; "timestamp" is counted only if the
        // wrapped map holds it.
        return originalMap.keySet().size() + (hasNewKey ? 1 : 0);
    }

    @Override
    public Object get(Object key) {
        if ("__oldTimestamp".equals(key)) {
            return oldtimestamp;
        } else if ("timestamp".equals(key)) {
            return timestamp;
        } else {
            return originalMap.get(key);
        }
    }

    @Override
    public boolean containsKey(Object key) {
        // Reports "__oldTimestamp" in every case, and reports other keys, "timestamp" included,
        // only when the wrapped map has them.
        return originalMap.containsKey(key) || "__oldTimestamp".equals(key);
    }

    private class EntrySet extends AbstractSet<Map.Entry<String, Object>> {
        @Override
        public Iterator<Map.Entry<String, Object>> iterator() {
            return new EntryIterator();
        }

        @Override
        public int size() {
            return TimestampOverwriteMap.this.size();
        }

        @Override
        public boolean contains(Object o) {
            if (!(o instanceof Map.Entry<?, ?>)) return false;
            // The two overridden keys are compared against the computed values, not against the
            // wrapped map's values.
            if ("__oldTimestamp".equals(((Map.Entry<?, ?>) o).getKey())) return Objects.equals(oldtimestamp, ((Map.Entry<?, ?>) o).getValue());
            if ("timestamp".equals(((Map.Entry<?, ?>) o).getKey())) return Objects.equals(timestamp, ((Map.Entry<?, ?>) o).getValue());
            return originalMap.entrySet().contains(o);
        }
    }

    private class KeySet extends AbstractSet<String> {
        @Override
        public Iterator<String> iterator() {
            return new KeyIterator();
        }

        @Override
        public int size() {
            return TimestampOverwriteMap.this.size();
        }

        @Override
        public boolean contains(Object o) {
            return originalMap.keySet().contains(o) || (hasNewKey && "__oldTimestamp".equals(o));
        }
    }

    private class EntryIterator implements Iterator<Entry<String, Object>>{

        private final Iterator<Map.Entry<String, Object>> it;
        private boolean first = true;

        public EntryIterator() {
            this.it = originalMap.entrySet().iterator();
        }

        @Override
        public boolean hasNext() {
            // While first is set and the key is added, a synthetic entry is still pending, even
            // for an empty wrapped map.
            if (first && hasNewKey) return true;
            return it.hasNext();
        }

        @Override
        public Map.Entry<String, Object> next() {
            Map.Entry<String, Object> e;
            if (first && hasNewKey) {
                first = false;
                e = new SimpleImmutableEntry<>("__oldTimestamp", oldtimestamp);
            }
            else {
                e = it.next();
            }
            // Entries from the wrapped map under either overridden key are rebuilt with the
            // computed value, so iteration agrees with get.
            if ("timestamp".equals(e.getKey())) {
                return new SimpleImmutableEntry<>("timestamp", timestamp);
            } else if ("__oldTimestamp".equals(e.getKey())) {
                return new SimpleImmutableEntry<>("__oldTimestamp", oldtimestamp);
            } else {
                return e;
            }
        }
    }

    private class KeyIterator implements Iterator<String>{

        private final Iterator<String> it;
        private boolean first = true;

        public KeyIterator() {
            this.it = originalMap.keySet().iterator();
        }

        @Override
        public boolean hasNext() {
            if (first && hasNewKey) return true;
            return it.hasNext();
        }

        @Override
        public String next() {
            if (first && hasNewKey) {
                first = false;
                return "__oldTimestamp";
            }
            return it.next();
        }
    }
}

package net.elsaza.live.events;

import java.io.Serializable;

import net.elsaza.live.EventList;
import net.elsaza.live.EventMap;

/**
 * Describes collections that can be frozen. ensureReadOnly computes a byte estimate that bytes
 * returns, and any positive value means read-only. Each put method stores one typed value under a
 * key.
 */
public interface LiveCollection extends Serializable {
    int bytes();

    boolean ensureReadOnly();

    default boolean isReadOnly() {
        return bytes() > 0;
    }

    Object putAny(Object key, Object value);

    Object putString(CharSequence key, CharSequence value);

    Object putDouble(CharSequence key, double value);

    Object putBoolean(CharSequence key, boolean value);

    Object putNull(CharSequence key);

    Object putMap(CharSequence key, EventMap value);

    Object putList(CharSequence key, EventList value);
}

package net.elsaza.live.util;

/**
 * A map that forwards every call to {@link #delegate()}.
 */
public abstract class ForwardingMap<K, V> extends com.google.common.collect.ForwardingMap<K, V> {
}

package net.elsaza.live.util;

/**
 * A list that forwards every call to {@link #delegate()}.
 */
public abstract class ForwardingList<E> extends com.google.common.collect.ForwardingList<E> {
}

/*
 * Owns at most one SafeCloseable: reset installs the new value and then closes the previous one,
 * close empties the holder and closes its value, and release hands the value out without closing
 * it, so the caller must close it.
 */
package net.elsaza.live.util;

public class AutoHolder<T extends SafeCloseable> implements SafeCloseable {
    private T value;

    public AutoHolder() {
    }

    public AutoHolder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public T release() {
        T tmp = value;
        value = null;
        return tmp;
    }

    public void reset(T newValue) {
        T tmp = value;
        value = newValue;
        if (tmp != null)
            tmp.close();
    }

    public void reset() {
        reset(null);
    }

    @Override
    public void close() {
        reset();
    }
}

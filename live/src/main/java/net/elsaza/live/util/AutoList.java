/*
 * Collects SafeCloseable items and closes them together through SafeCloseable.closeMany on close;
 * release detaches the list without closing anything, and after release or close the list is null,
 * so add fails its state check.
 */
package net.elsaza.live.util;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.pipes.util.Preconditions;

public class AutoList<T extends SafeCloseable> implements SafeCloseable {
    private List<T> list;

    public AutoList() {
        this(new ArrayList<T>());
    }

    public AutoList(int expectedSize) {
        this(new ArrayList<T>(expectedSize));
    }

    public AutoList(List<T> list) {
        this.list = list;
    }

    public void add(T obj) {
        Preconditions.checkState(list != null, "AutoList already closed");
        list.add(obj);
    }

    public List<T> get() {
        return list;
    }

    public List<T> release() {
        List<T> tmp = list;
        list = null;
        return tmp;
    }

    @Override
    public void close() {
        List<T> list = release();
        if (list != null)
            SafeCloseable.closeMany(list);
    }
}

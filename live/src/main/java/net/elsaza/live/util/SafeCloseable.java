/*
 * A Closeable whose close throws no checked exception, plus helpers that close many resources in
 * order.
 */
package net.elsaza.live.util;

import com.google.common.base.Throwables;

import java.io.Closeable;
import java.util.Arrays;
import java.util.Iterator;

public interface SafeCloseable extends Closeable {
    static void closeMany(AutoCloseable... others) {
        closeMany(Arrays.asList(others));
    }

    static void closeMany(Iterable<? extends AutoCloseable> others) {
        Iterator<? extends AutoCloseable> it = others.iterator();
        try {
            while (it.hasNext()) it.next().close();
        } catch (Throwable error) {
            // After the first failure the remaining resources are still closed, and their failures
            // are added as suppressed; a checked error is then wrapped in RuntimeException.
            while (it.hasNext()) {
                try {
                    it.next().close();
                } catch (Throwable next) {
                    error.addSuppressed(next);
                }
            }
            Throwables.throwIfUnchecked(error);
            throw new RuntimeException(error);
        }
    }

    @Override
    void close();
}

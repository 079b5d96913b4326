/*
 * PersistentExecutor that does nothing: submitted elements are discarded, pause, resume, clear,
 * flush and close have no effect, every size counter reports zero, and drain returns null instead
 * of a path.
 */
package net.elsaza.live.util;

import java.io.IOException;
import java.nio.file.Path;

import net.elsaza.live.PersistentExecutor;

public class EmptyPersistentExecutor<T> implements PersistentExecutor<T> {
    @Override
    public void submit(T elem) throws IOException {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public long count() {
        return 0;
    }

    @Override
    public long bytes() {
        return 0;
    }

    @Override
    public long remainingBytes() {
        return 0;
    }

    @Override
    public void clear() throws IOException {

    }

    @Override
    public void flush() throws IOException {

    }

    @Override
    public Path drain() throws IOException {
        // Callers of drain must handle a null path.
        return null;
    }

    @Override
    public void close() throws Exception {

    }
}

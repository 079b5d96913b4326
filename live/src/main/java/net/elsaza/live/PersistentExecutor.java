package net.elsaza.live;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Hands submitted elements to a consumer, keeping those not yet consumed.
 */
public interface PersistentExecutor<T> extends AutoCloseable {
    void submit(T elem) throws IOException;

    void pause();

    void resume();

    long count();

    long bytes();

    long remainingBytes();

    void clear() throws IOException;

    void flush() throws IOException;

    Path drain() throws IOException;
}

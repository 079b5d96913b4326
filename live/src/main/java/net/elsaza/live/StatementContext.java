package net.elsaza.live;

/**
 * Groups the queries started while it is open; flush starts them.
 */
public interface StatementContext extends AutoCloseable {
    void flush() throws Exception;

    @Override
    void close() throws Exception;
}

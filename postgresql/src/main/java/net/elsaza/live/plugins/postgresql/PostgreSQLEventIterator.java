/*
 * Streams events from a query result whose first column holds one JSON document per row, parsing
 * each row into an Event tagged with the event type. The iterator owns the statement, the result
 * set and a shared-connection handle, and close releases them in that reverse order, returning the
 * handle's reference. Any SQL failure is recorded as lastException and unshares the connection so
 * no further query joins it. A finalizer closes iterators that were never closed and logs an
 * error.
 */
package net.elsaza.live.plugins.postgresql;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import net.elsaza.live.Event;
import net.elsaza.live.EventIterator;
import net.elsaza.live.EventMap;
import net.elsaza.live.events.JsonEventReader;
import net.elsaza.live.util.SafeCloseable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgreSQLEventIterator implements EventIterator {
    private static final Logger LOGGER = LoggerFactory.getLogger(PostgreSQLEventIterator.class);

    private final JsonEventReader reader = new JsonEventReader();

    private final ResultSet resultSet;
    private final Statement statement;
    private final ConnectionSharingDataSource.ConnectionHandle connection;
    /**
     * Supplied by the caller and returned unchanged by longCount; it is not checked against the
     * rows actually read.
     */
    private final long count;
    private final String eventType;
    /**
     * Counter shared with the caller, incremented once per row successfully parsed.
     */
    private final AtomicInteger fetchCount;
    private Event current;
    private boolean closed;
    private Exception lastException;
    private PostgreSQLStorageProvider provider;

    public PostgreSQLEventIterator(ResultSet resultSet, Statement statement, ConnectionSharingDataSource.ConnectionHandle connection, long count, String eventType, AtomicInteger fetchCount, PostgreSQLStorageProvider provider) {
        this.resultSet = resultSet;
        this.statement = statement;
        this.connection = connection;
        this.count = count;
        this.eventType = eventType;
        this.fetchCount = fetchCount;
        this.provider = provider;
    }

    @Override
    public boolean moveNext() {
        try {
            if (!resultSet.next()) {
                current = null;
                return false;
            }
            current = nextEvent();
            fetchCount.getAndIncrement();
            return true;
        } catch (SQLException|IOException e) {
            lastException = e;
            connection.unshare();
            current = null;
            // current is cleared before throwing, so a failed move leaves no stale event.
            throw new PostgreSQLRuntimeException(e);
        }
    }

    private Event nextEvent() throws SQLException, IOException {
        try (Reader columnReader = resultSet.getCharacterStream(1)) {
            reader.setReader(columnReader);

            EventMap builder = reader.nextEventMap();
            // __type always reflects this iterator's type, overriding any stored value; __src
            // defaults to "storage" unless the row already has a string there.
            builder.put("__type", eventType);

            if (!(builder.get("__src") instanceof String)) builder.put("__src", "storage");
            return new Event(builder);
        } finally {
            // Clearing in finally leaves the reader ready for the next row even when parsing
            // fails.
            reader.clear();
        }
    }

    @Override
    public Event current() {
        return current;
    }

    @Override
    public long longCount() {
        return count;
    }

    @Override
    public long estimateBytes() {
        try {
            // Uses the JSON text length in characters of the current row as the estimate, and 0 on
            // failure.
            return resultSet.getString(1).length();
        } catch (SQLException e) {
            lastException = e;
            connection.unshare();
            return 0;
        }
    }

    @Override
    public boolean delete() {
        try {
            // Deletes the row the result set is currently on, so it must follow a successful
            // moveNext.
            provider.deleteRow(connection.connection(), eventType, resultSet);
            return true;
        } catch (SQLException e) {
            lastException = e;
            connection.unshare();
            LOGGER.debug("Error deleting event", e);
            return false;
        }
    }

    @Override
    public void close() {
        closed = true;
        // Resources close innermost first: result set, then statement, then handle. A failure at
        // either inner level unshares before rethrowing, and the handle still closes because it is
        // the outer resource.
        try (ConnectionSharingDataSource.ConnectionHandle h = connection) {
            // a connection that failed to close cleanly is no longer offered to other queries
            try (Statement s = statement) {
                try (ResultSet r = resultSet) {
                } catch (SQLException e) {
                    h.unshare();
                    throw e;
                }
            } catch (SQLException e) {
                h.unshare();
                throw e;
            }
        } catch (SQLException e) {
            lastException = e;
            LOGGER.error("Error closing event iterator", e);
        }
        // The JSON reader is closed last, after the database resources and any logged error.
        SafeCloseable.closeMany(reader);
    }

    @NotNull
    @Override
    public Collection<? extends Throwable> lastExceptions() {
        return lastException != null ? Collections.singletonList(lastException) : Collections.emptyList();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (!closed) {
                // Only reached if close was never called; the iterator is closed here so its
                // connection reference is still returned.
                close();
                LOGGER.error("UNCLOSED EVENT ITERATOR {} {}", this, eventType);
            }
        } finally {
            super.finalize();
        }
    }
}

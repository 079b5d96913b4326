/*
 * Hands out JDBC connections for queries and lets non-exclusive callers share one connection once
 * the number of open query connections reaches a limit. Each connection is wrapped in a
 * reference-counted CountedConnection, and callers get a ConnectionHandle that takes one reference
 * and gives it back on close. When the last shared reference is released, the connection is
 * committed and closed. The monitor of sharedQueryConnections guards the counts and keeps the
 * queue and the set of all query connections consistent with each other.
 */
package net.elsaza.live.plugins.postgresql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import javax.sql.DataSource;

import org.postgresql.util.PSQLState;

public class ConnectionSharingDataSource {
    private final DataSource dataSource;
    private final int maxQueryConnections;
    private final Set<CountedConnection> allQueryConnections = Collections.synchronizedSet(new HashSet<>());
    /**
     * FIFO of connections that new non-exclusive requests may join; a connection stays here until
     * its count drops to zero or it is unshared.
     */
    private final Queue<CountedConnection> sharedQueryConnections = new ArrayDeque<>();

    public ConnectionSharingDataSource(DataSource dataSource, int maxQueryConnections) {
        this.dataSource = dataSource;
        this.maxQueryConnections = maxQueryConnections;
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public ConnectionHandle getQueryConnection(boolean exclusive) throws SQLException {
        // An exclusive connection is added to allQueryConnections by the constructor but is never
        // queued, so it counts toward the limit without being shareable. Its count stays 0 because
        // acquire is skipped, so close takes it to -1, which still triggers the close.
        if (exclusive) return new ConnectionHandle(new CountedConnection(getConnection()));

        synchronized (sharedQueryConnections) {
            final CountedConnection countedConnection;
            // A connection is reused only when the limit is reached and one is queued; with the
            // limit reached and an empty queue a new connection is still opened. The reused one is
            // taken from the head and re-added at the tail, so sharing rotates: with queue A,B the
            // next request gets A and the queue becomes B,A.
            if (allQueryConnections.size() >= maxQueryConnections && !sharedQueryConnections.isEmpty())
                countedConnection = sharedQueryConnections.remove();
            else countedConnection = new CountedConnection(getConnection());

            countedConnection.acquire();
            sharedQueryConnections.add(countedConnection);
            return new ConnectionHandle(countedConnection);
        }
    }

    private class CountedConnection {
        private final Connection connection;
        private int count;

        private CountedConnection(Connection connection) {
            this.connection = connection;
            allQueryConnections.add(this);
        }

        private void acquire() {
            count++;
        }

        /**
         * Only stops new requests from picking this connection; handles already holding it keep
         * using it until they close.
         */
        private void unshare() {
            synchronized (sharedQueryConnections) {
                sharedQueryConnections.remove(this);
            }
        }

        private void release() throws SQLException {
            boolean close = false;
            // The count and both collections are updated under the lock, but commit and close run
            // outside it so slow network I/O does not block other callers.
            synchronized (sharedQueryConnections) {
                if (--count <= 0) {
                    sharedQueryConnections.remove(this);
                    allQueryConnections.remove(this);
                    close = true;
                }
            }

            // try-with-resources closes the connection even when commit throws, and that commit
            // exception then propagates.
            if (close) try (Connection ignored = connection) {
                connection.commit();
            }
        }
    }

    public static class ConnectionHandle implements AutoCloseable {
        private CountedConnection countedConnection;

        private ConnectionHandle(CountedConnection countedConnection) {
            this.countedConnection = countedConnection;
        }

        public Connection connection() throws SQLException {
            if (countedConnection == null)
                throw new SQLException("This connection has been closed.", PSQLState.CONNECTION_DOES_NOT_EXIST.getState());
            return countedConnection.connection;
        }

        public void unshare() {
            if (countedConnection != null) countedConnection.unshare();
        }

        @Override
        public void close() throws SQLException {
            if (countedConnection != null) {
                CountedConnection cc = countedConnection;
                // The field is cleared before release, so a second close does nothing and
                // connection() throws afterwards, even if release fails.
                countedConnection = null;
                cc.release();
            }
        }
    }

}

/*
 * Builds and checks PostgreSQL data sources for the plugin. It creates an unpooled source from
 * connection settings plus free-form properties and wraps it in a c3p0 pool. It also reads the
 * pool's maximum size and verifies a pool with a probe query, turning pool-level acquisition
 * errors back into the underlying SQL error where one was recorded.
 */
package net.elsaza.live.plugins.postgresql;

import com.mchange.v2.c3p0.DataSources;
import com.mchange.v2.c3p0.PoolBackedDataSource;
import com.mchange.v2.c3p0.PooledDataSource;
import com.mchange.v2.c3p0.WrapperConnectionPoolDataSource;
import com.mchange.v2.c3p0.impl.C3P0Defaults;
import com.mchange.v2.resourcepool.ResourcePoolException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.sql.ConnectionPoolDataSource;

import net.elsaza.live.ElementStatus;

import org.postgresql.Driver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgreSQLDataSourceFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(PostgreSQLDataSourceFactory.class);
    private final Driver driver;

    public PostgreSQLDataSourceFactory(Driver driver) {
        this.driver = driver;
    }

    public PostgreSQLDataSource unpooledDataSource(String serverName, String databaseName, String user, String password, int portNumber, Map<String, String> properties) {
        PostgreSQLDataSource dataSource = new PostgreSQLDataSource(driver);
        dataSource.setServerName(serverName);
        dataSource.setDatabaseName(databaseName);
        dataSource.setUser(user);
        dataSource.setPassword(password);
        dataSource.setPortNumber(portNumber);
        // A null map is skipped. Each property is set on its own, so one rejected key is logged
        // and ignored without aborting the rest.
        if (properties != null) for (Map.Entry<String, String> entry : properties.entrySet()) {
            try {
                dataSource.setProperty(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                LOGGER.warn("Connection property {} is ignored: {}", entry.getKey(), e.getMessage());
            }
        }
        return dataSource;
    }

    public PooledDataSource pooledDataSource(PostgreSQLDataSource unpooledDataSource, Map<?, ?> properties) throws SQLException {
        return (PooledDataSource) DataSources.pooledDataSource(unpooledDataSource, properties);
    }

    /**
     * The configured size is read only when the pool has the expected c3p0 wrapper structure;
     * otherwise c3p0's default maximum is returned.
     */
    public int getMaxPoolSize(PooledDataSource pooledDataSource) {
        if (pooledDataSource instanceof PoolBackedDataSource) {
            ConnectionPoolDataSource cpds = ((PoolBackedDataSource) pooledDataSource).getConnectionPoolDataSource();
            if (cpds instanceof WrapperConnectionPoolDataSource)
                return ((WrapperConnectionPoolDataSource) cpds).getMaxPoolSize();
        }
        return C3P0Defaults.maxPoolSize();
    }

    public ElementStatus test(PooledDataSource dataSource) throws SQLException {
        try {
            try (Connection connection = dataSource.getConnection();
                 Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT 1, pg_catalog.jsonb_build_object('ok', 1)")) {
                if (resultSet.next() && resultSet.getInt(1) == 1) return ElementStatus.VALID;
                throw new PostgreSQLRuntimeException("PostgreSQL must be updated to version 9.5 or later.");
            }
        } catch (SQLException e) {
            // When the pool wraps a non-SQL resource failure, such as an acquisition that gave up,
            // the last connection failure recorded for the default user is rethrown instead if it
            // is an SQLException, exposing the real connect error; otherwise the original
            // exception propagates.
            if (e.getCause() instanceof ResourcePoolException &&
                !(e.getCause().getCause() instanceof SQLException)) {
                Throwable lastAcquisitionFailureDefaultUser = dataSource.getLastAcquisitionFailureDefaultUser();
                if (lastAcquisitionFailureDefaultUser instanceof SQLException) throw (SQLException) lastAcquisitionFailureDefaultUser;
            }
            throw e;
        }
    }
}

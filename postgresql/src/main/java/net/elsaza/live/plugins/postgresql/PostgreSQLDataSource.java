package net.elsaza.live.plugins.postgresql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.postgresql.Driver;
import org.postgresql.ds.common.BaseDataSource;
import org.postgresql.util.PSQLState;

/**
 * An unpooled data source with pgjdbc's settings (server, port, database, user, password and the
 * connection properties such as applicationName and readOnly, all carried by {@link #getUrl()}),
 * that connects through the given driver instead of DriverManager, which may not see the
 * plugin's driver from the platform's class loader.
 */
public class PostgreSQLDataSource extends BaseDataSource implements DataSource {
    private final Driver driver;

    public PostgreSQLDataSource(Driver driver) {
        this.driver = driver;
    }

    @Override
    public String getDescription() {
        return "Unpooled PostgreSQL data source over " + driver.getClass().getName();
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        Properties info = new Properties();
        if (user != null)
            info.setProperty("user", user);
        if (password != null)
            info.setProperty("password", password);

        String url = getUrl();
        Connection connection = driver.connect(url, info);
        if (connection == null)
            throw new SQLException("The PostgreSQL driver does not accept the url " + url,
                    PSQLState.CONNECTION_UNABLE_TO_CONNECT.getState());
        return connection;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isAssignableFrom(getClass());
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isAssignableFrom(getClass()))
            return iface.cast(this);
        throw new SQLException("Cannot unwrap to " + iface.getName());
    }
}

/*
 * Plugin entry point: registers the PostgreSQL JDBC driver if needed, then builds the data source
 * factory and the extension type and registers the migrated extension type with the engine before
 * applying the default web setup.
 */
package net.elsaza.live.plugins.postgresql;

import net.elsaza.live.Live;
import net.elsaza.live.LivePlugin;
import net.elsaza.live.util.PluginUtils;

import org.postgresql.Driver;

public class Main implements LivePlugin {
    @Override
    public void start(Live live) throws Exception {
        registerJdbcDriver(live);
        PostgreSQLDataSourceFactory factory = new PostgreSQLDataSourceFactory(new Driver());
        PostgreSQLExtensionType extensionType = new PostgreSQLExtensionType(live, factory);
        live.engine().addExtensionType(PluginUtils.migrate(live, extensionType));
        PluginUtils.defaultWebSetup(live);
    }

    private static void registerJdbcDriver(Live live) throws Exception {
        ClassLoader classLoader = Driver.class.getClassLoader();
        // A driver class loaded by another classloader is already available, so the action is only
        // logged with no undo; otherwise the driver is added and Driver::deregister is supplied as
        // the undo action.
        if (classLoader != Main.class.getClassLoader()) {
            live.describeAction("Found PostgreSQL JDBC Driver 42.2.12"
                    + " at classloader " + classLoader, null);
            return;
        }

        live.describeAction("Registered PostgreSQL JDBC Driver 42.2.12", Driver::deregister);
        live.system().addJdbcDriver(new Driver());
    }
}

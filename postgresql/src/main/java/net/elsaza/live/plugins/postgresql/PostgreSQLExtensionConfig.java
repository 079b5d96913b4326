/*
 * Turns JSON-loaded PostgreSQL settings into a running storage provider. create builds an unpooled
 * data source with the decoded password and wraps it in a pool whose properties are the defaults
 * overlaid by configured ones. It then tests the pool, derives connection limits, and registers a
 * storage provider with the engine and a web resource with live. test follows the same data-source
 * path but only checks connectivity and closes the pool afterwards. The password field is read
 * through decodePassword, and encodePasswords replaces a plain value with its encoded form.
 */
package net.elsaza.live.plugins.postgresql;

import com.google.common.collect.ImmutableMap;
import com.mchange.v2.c3p0.PooledDataSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ElementState;
import net.elsaza.live.ExtensionConfig;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.ExtensionRole;
import net.elsaza.live.Live;
import net.elsaza.live.PrefixedLive;
import net.elsaza.live.StorageOptions;
import net.elsaza.live.ValidationBuilder;

import org.jetbrains.annotations.NotNull;
import org.postgresql.Driver;

public class PostgreSQLExtensionConfig implements ExtensionConfig {
    /**
     * Pool defaults. Any key also present in poolProperties is replaced by the configured value in
     * pooledDataSource; keys not configured keep these values.
     */
    private static final Map<String, String> DEFAULT_POOL_PROPERTIES =
            new ImmutableMap.Builder<String, String>()
                    .put("acquireRetryAttempts", "3")
                    .put("acquireRetryDelay", "10000")
                    .put("checkoutTimeout", "5000")
                    .put("idleConnectionTestPeriod", "30")
                    .put("testConnectionOnCheckin", "true")
                    .put("testConnectionOnCheckout", "false")
                    .build();

    private String hostname, database, username, password;
    private Integer port;
    private Map<String, String> properties;
    private Map<String, String> poolProperties;
    private Boolean readOnly;
    private String filter;

    /**
     * validate requires both sizes positive and reduced strictly below default, so 1024 and 64
     * pass, while reduced 1024 with default 1024 fails.
     */
    private int defaultFetchSize = 1024;
    private int reducedFetchSize = 64;
    private Boolean acceptPartialIndexes;

    /**
     * Null or a non-positive value makes create derive the limit from the pool's maximum size.
     */
    private Integer maxIndexConnections;

    private Integer maxQueryConnections;

    private boolean asynchronousCommit;

    private boolean explain;

    @Override
    public String summarize() {
        // Uses an empty password and no extra properties only to obtain the URL, so neither the
        // secret nor custom properties reach the summary text; a null port is passed as 0.
        var factory = new PostgreSQLDataSourceFactory(new Driver());
        return factory
                .unpooledDataSource(hostname, database, username, "", port != null ? port : 0, Collections.emptyMap())
                .getUrl();
    }

    @Override
    public Set<ExtensionRole> roles() {
        return ExtensionRole.STORAGE.asSet();
    }

    @Override
    public ValidationBuilder validate(ValidationBuilder builder) {
        return builder.requiredValue(database, "database")
                .required(defaultFetchSize > 0, "defaultFetchSize > 0")
                .required(reducedFetchSize > 0, "reducedFetchSize > 0")
                .required(reducedFetchSize < defaultFetchSize, "reducedFetchSize < defaultFetchSize");
    }

    @Override
    public boolean encodePasswords(@NotNull PrefixedLive live, @NotNull ExtensionQualifier qualifier) throws Exception {
        // Returns false when nothing changed, either because there is no password or because it is
        // already encoded, so repeated calls never encode twice.
        if (password == null || live.system().isEncodedPassword(password))
            return false;
        password = live.system().encodePassword(password);
        return true;
    }

    private PostgreSQLDataSource unpooledDataSource(@NotNull Live.System system,
                                                    @NotNull PostgreSQLDataSourceFactory factory) throws Exception {
        var unpooledDataSource = factory.unpooledDataSource(
                hostname,
                database,
                username,
                system.decodePassword(password),
                port != null ? port : 0,
                properties);

        unpooledDataSource.setApplicationName("live");
        if (readOnly != null) {
            // readOnly is only applied when configured; otherwise the data source keeps its own
            // setting, which create reads back.
            unpooledDataSource.setReadOnly(readOnly);
        }
        return unpooledDataSource;
    }

    private PooledDataSource pooledDataSource(@NotNull PostgreSQLDataSource unpooledDataSource,
                                              @NotNull PostgreSQLDataSourceFactory factory) throws SQLException {
        // Copying into a LinkedHashMap keeps the immutable defaults untouched while putAll lets
        // configured keys win.
        var merged_pool_properties = new LinkedHashMap<>(DEFAULT_POOL_PROPERTIES);
        if (poolProperties != null)
            merged_pool_properties.putAll(poolProperties);
        return factory.pooledDataSource(unpooledDataSource, merged_pool_properties);
    }

    public ElementHandle create(PrefixedLive live, ExtensionQualifier qualifier, PostgreSQLDataSourceFactory factory) throws Exception {
        var unpooledDataSource = unpooledDataSource(live.system(), factory);
        // readOnly is read back from the data source rather than the field, so an unset value
        // still yields a definite flag.
        var storageOptions = new StorageOptions(unpooledDataSource.getReadOnly(), filter);

        var dataSource = pooledDataSource(unpooledDataSource, factory);
        // The pool's close action is handed to live right after the pool is built, ahead of the
        // connection test below.
        live.describeAction("Connection pool for " + summarize(), dataSource::close);

        factory.test(dataSource);

        // Example with a maximum pool size of 15: index connections become (15+3)/4 = 4 and query
        // connections (15+1)/2 = 8, a rounded-up quarter and half of the pool.
        int maxIndexConnections = this.maxIndexConnections != null ? this.maxIndexConnections : 0;
        if (maxIndexConnections <= 0)
            maxIndexConnections = (factory.getMaxPoolSize(dataSource) + 3) / 4;

        int maxQueryConnections = this.maxQueryConnections != null ? this.maxQueryConnections : 0;
        if (maxQueryConnections <= 0)
            maxQueryConnections = (factory.getMaxPoolSize(dataSource) + 1) / 2;
        // Query work is capped at maxQueryConnections through the sharing wrapper, while index
        // work gets its own limit and executor in the provider.
        var csds = new ConnectionSharingDataSource(dataSource, maxQueryConnections);

        live.describeAction("options: asynchronousCommit=" + asynchronousCommit + ", explain=" + explain
                + ", maxIndexConnections=" + maxIndexConnections
                + ", maxQueryConnections=" + maxQueryConnections, null);
        PostgreSQLStorageProvider storageProvider = new PostgreSQLStorageProvider(csds,
                defaultFetchSize, reducedFetchSize, asynchronousCommit, explain, maxIndexConnections, live.system().requestUnsafeExecutor("index"),
                Boolean.TRUE.equals(acceptPartialIndexes));
        // The provider is initialised before it is exposed through the web service and the engine
        // below.
        storageProvider.init(storageOptions.readonly());

        var resource = new PostgreSQLResource(storageProvider, live.engine().getMainStorage());
        live.web().addService(qualifier.qualifier(), resource);

        live.engine().addStorageProvider(qualifier.fullQualifier(), storageProvider, storageOptions);

        return new PostgreSQLElementHandle(live, dataSource, factory);
    }

    public ElementState test(@NotNull PrefixedLive live,
                             @NotNull ExtensionQualifier qualifier,
                             @NotNull PostgreSQLDataSourceFactory factory) throws Exception {
        PooledDataSource dataSource = pooledDataSource(unpooledDataSource(live.system(), factory), factory);
        // The method reference serves as an AutoCloseable, so the temporary pool is closed whether
        // the test succeeds or throws.
        try (AutoCloseable ac = dataSource::close) {
            return new ElementState(factory.test(dataSource));
        }
    }
}

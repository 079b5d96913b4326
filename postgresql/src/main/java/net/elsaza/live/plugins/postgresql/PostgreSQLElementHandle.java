/*
 * Reports the health of one pooled PostgreSQL data source: refresh runs the factory's probe and
 * caches the result, and status returns the cached value, which is OK until the first refresh.
 */
package net.elsaza.live.plugins.postgresql;

import com.mchange.v2.c3p0.PooledDataSource;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ElementState;
import net.elsaza.live.PrefixedLive;

public class PostgreSQLElementHandle extends ElementHandle.Default {
    private final PooledDataSource dataSource;
    private final PostgreSQLDataSourceFactory factory;
    private ElementState status = ElementState.OK;

    public PostgreSQLElementHandle(PrefixedLive live, PooledDataSource dataSource, PostgreSQLDataSourceFactory factory) {
        super(live);
        this.dataSource = dataSource;
        this.factory = factory;
    }

    @Override
    public void refresh() {
        try {
            status = new ElementState(factory.test(dataSource));
        } catch (Exception e) {
            status = ElementState.fromException(e);
        }
    }

    @Override
    public ElementState status() {
        return status;
    }
}

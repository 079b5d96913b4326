/*
 * Plugs PostgreSQL storage into the extension framework under the type name "postgresql".
 * parseConfig reads JSON into a PostgreSQLExtensionConfig, register defers to config.create
 * through SafeElement, and test runs config.test against a live view prefixed with the qualifier's
 * full name. Every config handled by one instance shares the same Live and data source factory.
 */
package net.elsaza.live.plugins.postgresql;

import java.util.Set;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ElementState;
import net.elsaza.live.ExtensionArea;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.ExtensionRole;
import net.elsaza.live.ExtensionType;
import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.SafeElement;

public class PostgreSQLExtensionType implements ExtensionType<PostgreSQLExtensionConfig> {
    private final Live live;
    private final PostgreSQLDataSourceFactory factory;

    public PostgreSQLExtensionType(Live live, PostgreSQLDataSourceFactory factory) {
        this.live = live;
        this.factory = factory;
    }

    @Override
    public String typename() {
        return "postgresql";
    }

    @Override
    public Set<ExtensionRole> roles() {
        return ExtensionRole.STORAGE.asSet();
    }

    @Override
    public ExtensionArea area() {
        return ExtensionArea.INTEGRATION;
    }

    @Override
    public ElementHandle register(ExtensionQualifier qualifier, PostgreSQLExtensionConfig config) throws Exception {
        // SafeElement supplies the prefixed live and qualifier that the lambda forwards to create
        // together with the shared factory.
        return SafeElement.create(
                live, qualifier, (prefixed, connQualifier) -> config.create(prefixed, connQualifier, factory)
        );
    }

    @Override
    public ElementState test(ExtensionQualifier qualifier, PostgreSQLExtensionConfig config) throws Exception {
        return config.test(live.as(qualifier.fullQualifier()), qualifier, factory);
    }

    @Override
    public PostgreSQLExtensionConfig parseConfig(String config) throws Exception {
        return LiveJson.fromJson(config, PostgreSQLExtensionConfig.class);
    }
}

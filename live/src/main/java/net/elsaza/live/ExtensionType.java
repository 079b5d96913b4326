package net.elsaza.live;

import java.util.Set;

/**
 * A kind of extension a plugin offers; the platform parses each configured instance's config
 * with it, then tests or registers the instance.
 */
public interface ExtensionType<C extends ExtensionConfig> {
    /**
     * The name configs refer to, e.g. "postgresql".
     */
    String typename();

    Set<ExtensionRole> roles();

    ExtensionArea area();

    /**
     * Starts the instance; closing the handle stops it.
     */
    ElementHandle register(ExtensionQualifier qualifier, C config) throws Exception;

    /**
     * Checks the config without registering anything.
     */
    ElementState test(ExtensionQualifier qualifier, C config) throws Exception;

    C parseConfig(String config) throws Exception;
}

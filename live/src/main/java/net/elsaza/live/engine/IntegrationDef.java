/*
 * Read accessors for a configured integration's id, type, qualifiers, active flag and config.
 */
package net.elsaza.live.engine;

public interface IntegrationDef {
    Integer getId();

    String getType();

    String getQualifier();

    boolean isActive();

    String getConfig();

    String getFullQualifier();
}

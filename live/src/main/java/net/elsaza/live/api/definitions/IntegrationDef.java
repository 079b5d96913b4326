/*
 * Describes an integration by type, qualifier and a config string as a mutable value object. It is
 * filled through chained setters and compared field by field.
 */
package net.elsaza.live.api.definitions;

import java.util.Objects;

public class IntegrationDef {
    private String type;
    private String qualifier;
    private String config;

    /**
     * Returns this so type, qualifier and config can be set in one chain; unset fields remain
     * null.
     */
    public IntegrationDef type(String type) {
        this.type = type;
        return this;
    }

    public IntegrationDef qualifier(String qualifier) {
        this.qualifier = qualifier;
        return this;
    }

    public IntegrationDef config(String config) {
        this.config = config;
        return this;
    }

    public String getType() {
        return type;
    }

    public String getQualifier() {
        return qualifier;
    }

    public String getConfig() {
        return config;
    }

    /**
     * Objects.equals treats two nulls as equal, so partly filled defs still compare by their
     * present values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IntegrationDef)) return false;
        IntegrationDef that = (IntegrationDef) o;
        return Objects.equals(type, that.type) &&
                Objects.equals(qualifier, that.qualifier) &&
                Objects.equals(config, that.config);
    }

    /**
     * Uses the same fields as equals, so equal defs always hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, qualifier, config);
    }
}

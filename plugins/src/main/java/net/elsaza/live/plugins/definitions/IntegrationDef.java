/*
 * Mutable value holder for three strings, built by chained setters and compared field by field.
 */
package net.elsaza.live.plugins.definitions;

import com.google.common.base.Objects;

public class IntegrationDef {
    private String type;
    private String qualifier;
    private String config;

    /**
     * Each setter replaces its field and returns this; fields never set stay null.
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A null argument fails instanceof, so equals returns false rather than throwing.
        if (!(o instanceof IntegrationDef)) return false;
        IntegrationDef that = (IntegrationDef) o;
        return Objects.equal(type, that.type) &&
                Objects.equal(qualifier, that.qualifier) &&
                Objects.equal(config, that.config);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal instances hash alike.
        return Objects.hashCode(type, qualifier, config);
    }
}

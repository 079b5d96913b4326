/*
 * Mutable value holder for three strings, set through chained setters and compared by all three
 * fields.
 */
package net.elsaza.live.plugins.definitions;

import com.google.common.base.Objects;

public class DatasourceDef {
    private String identifier;
    private String provider;
    private String expression;

    /**
     * Setters overwrite their field and return this so calls chain; fields never set stay null.
     */
    public DatasourceDef identifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public DatasourceDef provider(String provider) {
        this.provider = provider;
        return this;
    }

    public DatasourceDef expression(String expression) {
        this.expression = expression;
        return this;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getProvider() {
        return provider;
    }

    public String getExpression() {
        return expression;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DatasourceDef)) return false;
        DatasourceDef that = (DatasourceDef) o;
        // Objects.equal is null-safe, so two instances with no fields set compare equal.
        return Objects.equal(identifier, that.identifier) &&
                Objects.equal(provider, that.provider) &&
                Objects.equal(expression, that.expression);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances land in the same
        // hash bucket.
        return Objects.hashCode(identifier, provider, expression);
    }
}

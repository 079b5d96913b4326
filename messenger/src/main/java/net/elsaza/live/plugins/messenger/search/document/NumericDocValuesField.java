/*
 * Wraps a nullable long value for a named field, built with store false; stringValue returns its
 * decimal string, or null when unset.
 */
package net.elsaza.live.plugins.messenger.search.document;

public class NumericDocValuesField extends SearchField {
    private final Long value;

    public NumericDocValuesField(String name, Long value) {
        super(name, false);
        this.value = value;
    }

    public Long getValue() {
        return value;
    }

    @Override
    public String stringValue() {
        return value != null ? value.toString() : null;
    }
}

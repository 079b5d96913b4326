/*
 * A string field whose value stringValue returns unchanged; eventToSearchable builds these with
 * store true for its identifiers.
 */
package net.elsaza.live.plugins.messenger.search.document;

public class StringSearchField extends SearchField {
    private final String value;

    public StringSearchField(String name, String value, boolean store) {
        super(name, store);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String stringValue() {
        return value;
    }
}

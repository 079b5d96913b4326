/*
 * Holds free text such as message content, names or a room name; eventToSearchable creates every
 * instance with store false.
 */
package net.elsaza.live.plugins.messenger.search.document;

public class TextSearchField extends SearchField {
    private final String text;

    public TextSearchField(String name, String text, boolean store) {
        super(name, store);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String stringValue() {
        return text;
    }
}

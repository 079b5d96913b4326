/*
 * Base for index fields: a name and a store flag, both fixed at construction, with each subclass
 * giving its value as text through stringValue.
 */
package net.elsaza.live.plugins.messenger.search.document;

public abstract class SearchField {
    private final String name;
    private final boolean store;

    protected SearchField(String name, boolean store) {
        this.name = name;
        this.store = store;
    }

    public String name() {
        return name;
    }

    public boolean isStore() {
        return store;
    }

    public abstract String stringValue();
}

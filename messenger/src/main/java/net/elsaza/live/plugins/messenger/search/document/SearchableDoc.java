/*
 * Read access by field name to a found document's values, as loadFoundEvents uses.
 */
package net.elsaza.live.plugins.messenger.search.document;

public interface SearchableDoc {
    String get(String fieldName);
}

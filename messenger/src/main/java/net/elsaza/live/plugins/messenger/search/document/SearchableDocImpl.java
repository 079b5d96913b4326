/*
 * Adapts a Lucene Document to SearchableDoc; get returns the first stored value for that field
 * name, or null if the document has none.
 */
package net.elsaza.live.plugins.messenger.search.document;

import org.apache.lucene.document.Document;

public class SearchableDocImpl implements SearchableDoc {
    private final Document document;

    public SearchableDocImpl(Document foundDoc) {
        this.document = foundDoc;
    }

    @Override
    public String get(String fieldName) {
        return document.get(fieldName);
    }
}

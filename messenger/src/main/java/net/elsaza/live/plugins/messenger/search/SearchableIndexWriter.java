/*
 * Narrow write access to the shared index: replace or delete documents by term, and commit pending
 * changes.
 */
package net.elsaza.live.plugins.messenger.search;

import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;

public interface SearchableIndexWriter {

    void updateDocument(Term term, Iterable<? extends IndexableField> fields) throws Exception;

    boolean deleteDocument(Term term) throws Exception;

    void flushBuffer() throws Exception;

}

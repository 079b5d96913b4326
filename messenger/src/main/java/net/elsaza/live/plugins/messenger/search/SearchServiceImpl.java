/*
 * Keeps one Lucene index on disk in the data directory's "search" folder and lets registered
 * handlers feed it and read from it. Each handler is wrapped in a SearchableEventBase that writes
 * through the shared SearchableIndexWriterBase. A background reopen thread refreshes the
 * SearcherManager, so queries see new writes within the configured staleness. Queries are parsed
 * against every handler's fields plus the default text field, filtered by a createdAt range and
 * sorted newest first. The hits are then handed to every handler to turn into event maps, and a
 * task that runs every minute asks each handler to save its last indexed timestamp.
 */
package net.elsaza.live.plugins.messenger.search;

import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.elsaza.live.Live;
import net.elsaza.live.plugins.messenger.search.document.SearchableDoc;
import net.elsaza.live.plugins.messenger.search.document.SearchableDocImpl;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Preconditions;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ControlledRealTimeReopenThread;
import org.apache.lucene.search.IndexOrDocValuesQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static net.elsaza.live.plugins.messenger.search.SearchableFields.CREATED_AT;
import static net.elsaza.live.plugins.messenger.search.SearchableFields.DEFAULT_FIELD;
import static net.elsaza.live.plugins.messenger.search.SearchableFields.EVENT_SRC;
import static net.elsaza.live.plugins.messenger.search.SearchableFields.EVENT_TYPE;
import static net.elsaza.live.plugins.messenger.search.SearchableFields.EVENT_UID;

public class SearchServiceImpl implements SearchService, Closeable {
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchServiceImpl.class);

    /**
     * Copy-on-write, so the search, count and scheduled commit paths can iterate while
     * registration adds or removes entries without locking.
     */
    private final List<SearchableEventBase> searchableEvents = new CopyOnWriteArrayList<>();
    private final FSDirectory fsDirectory;
    private final IndexWriter indexWriter;
    private final SearcherManager searcherManager;
    private final ControlledRealTimeReopenThread<IndexSearcher> reopenThread;
    private final SearchableIndexWriter searchableIndexWriter;
    private final Live live;


    public SearchServiceImpl(@NotNull Live live) throws Exception {
        // Defaults: a refresh may lag up to 30 seconds when no caller waits for it, and about 0.7
        // seconds when one does.
        this(live, 30D, 0.7D);
    }

    public SearchServiceImpl(@NotNull Live live, Double targetMaxStaleSec, Double targetMinStaleSec) throws Exception {
        this.live = live;

        Path path = live.system().getDataDirectory().resolve("search");

        Files.createDirectories(path);

        LOGGER.info("Lucene Directory -> {}", path.toString());

        fsDirectory = FSDirectory.open(path);
        live.describeAction("Opened index directory " + fsDirectory, fsDirectory);

        // The default config analyzes with StandardAnalyzer, the same analyzer the query parser
        // uses below, so text terms are tokenized alike on both sides.
        indexWriter = new IndexWriter(fsDirectory, new IndexWriterConfig());
        live.describeAction("Opened index writer", indexWriter);

        searchableIndexWriter = new SearchableIndexWriterBase();

        // Opened on the writer itself, so searchers can see uncommitted changes once the reopen
        // thread refreshes them.
        searcherManager = new SearcherManager(indexWriter, null);
        live.describeAction("Opened searcher manager", searcherManager);

        reopenThread = new ControlledRealTimeReopenThread<>(indexWriter, searcherManager, targetMaxStaleSec, targetMinStaleSec);
        reopenThread.setName("fulltext index reopen thread");
        // Daemon, so this thread alone cannot keep the JVM alive.
        reopenThread.setDaemon(true);
        live.describeAction("Started fulltext index reopen thread", reopenThread);

        // First run one minute after construction, then every minute; it only saves each handler's
        // progress and does not commit the index.
        live.system().requestScheduledExecutor(1, "search update last indexed info")
                .scheduleAtFixedRate(this::commitSettingInfo, 1, 1, TimeUnit.MINUTES);

        // Started last, after every field it uses is set.
        reopenThread.start();
    }

    @Override
    public void close() throws IOException {
        // Resources close in reverse order after the body: the reopen thread first, then the
        // searcher manager, then the writer, so nothing refreshes against a closed writer.
        try (IndexWriter writer = indexWriter;
             SearcherManager manager = searcherManager) {
            ControlledRealTimeReopenThread<IndexSearcher> thread = this.reopenThread;
            if (thread != null)
                thread.close();
        }
    }

    @Override
    public synchronized AutoCloseable registerSearchableEventHandler(@NotNull SearchableEventHandler searchableEventHandler) throws Exception {
        // The check and the add run under the method lock, so two handlers with the same name
        // cannot both pass; a repeated name fails the state check with "already registered".
        Preconditions.checkState(searchableEvents.stream().
                noneMatch(searchableEvent -> searchableEvent.searchableName().equals(searchableEventHandler.searchableName())), "already registered");
        SearchableEventBase handlerBase = new SearchableEventBase(live, searchableIndexWriter, searchableEventHandler);
        searchableEvents.add(handlerBase);

        // Indexing starts at once from the handler's saved timestamp.
        handlerBase.startIndexing();
        LOGGER.error("registering searchable handler for -> {}", handlerBase.searchableName());
        // Closing the returned handle drops the handler from searches and stops its query and
        // provider listener; documents it already wrote stay in the index.
        return () -> {
            searchableEvents.remove(handlerBase);
            handlerBase.close();
        };
    }

    @Override
    public void restartIndexing() throws Exception {
        // Pending writes are flushed before each handler resets its timestamp to 0 and replays;
        // replayed events replace earlier documents that have the same uid term.
        indexWriter.flush();
        for (SearchableEventBase searchableEvent : searchableEvents) {
            searchableEvent.restartIndexing();
        }
    }

    @Override
    public Set<String> searchableFields() {
        // A fresh union of every handler's fields, so callers such as query() can add to it.
        Set<String> retSet = new HashSet<>();
        for (SearchableEventBase searchableEvent : searchableEvents) {
            retSet.addAll(searchableEvent.searchableFields());
        }
        return retSet;
    }

    @Override
    public int searchCount(String query) throws Exception {
        IndexSearcher searcher = searcherManager.acquire();
        try {
            // Both cursors are null, so no createdAt filter applies and every match is counted.
            return searcher.count(query(query, null, null));
        } finally {
            searcherManager.release(searcher);
        }
    }

    @Override
    public Collection<Map<String, Object>> search(String query, int limit, Long lowerCursor, Long upperCursor) throws Exception {
        // A limit of 0 or below becomes 1.
        limit = Math.max(1, limit);
        IndexSearcher searcher = searcherManager.acquire();
        List<Map<String, Object>> events = new ArrayList<>();
        try {
            TopDocs docs = searcher.search(query(query, lowerCursor, upperCursor), limit, sort());
            LOGGER.info("found docs -> {} for query = {}", docs.scoreDocs.length, query);
            List<SearchableDoc> foundDocs = new ArrayList<>();
            for (ScoreDoc doc : docs.scoreDocs) {
                // Loads only the four stored identity fields; the handlers rebuild full events
                // from these.
                Document curDoc = searcher.doc(doc.doc, Sets.newHashSet(EVENT_UID, EVENT_TYPE, EVENT_SRC, CREATED_AT));
                foundDocs.add(new SearchableDocImpl(curDoc));
            }
            // Every handler sees every hit and picks out its own, so the merged list loses the
            // index order and is sorted again below.
            for (SearchableEventBase searchableEvent : searchableEvents) {
                events.addAll(searchableEvent.loadEventsFrom(foundDocs));
            }

            // Newest createdAt first; a map with no createdAt counts as 0 and sorts after any
            // positive timestamp.
            events.sort((map1, map2) -> {
                Double createdAt1 = Type.NUMBER.cast(map1.get("createdAt"));
                Double createdAt2 = Type.NUMBER.cast(map2.get("createdAt"));
                return Double.compare(createdAt2 != null ? createdAt2 : 0d, createdAt1 != null ? createdAt1 : 0d);
            });
            return events;
        } finally {
            // Released in finally, so the searcher is returned even when parsing or loading
            // throws.
            searcherManager.release(searcher);
        }
    }

    public SearchableIndexWriter getIndexWriter() {
        return searchableIndexWriter;
    }

    /**
     * Runs on the scheduled executor; each handler catches its own errors, so one failure does not
     * stop the others.
     */
    private void commitSettingInfo() {
        for (SearchableEventBase searchableEvent : searchableEvents) {
            searchableEvent.commitSettingsInfo();
        }
    }

    private Query query(String query, Long lowerCursor, Long upperCursor) throws ParseException {
        Set<String> searchFields = searchableFields();
        // The default text field is always searched, even with no handlers registered.
        searchFields.add(DEFAULT_FIELD);
        String[] searchFieldsArray = searchFields.toArray(new String[0]);
        MultiFieldQueryParser parser = new MultiFieldQueryParser(searchFieldsArray, new StandardAnalyzer());
        // With AND as the default, "hello world" matches only documents that have both terms, each
        // in at least one of the searched fields.
        parser.setDefaultOperator(QueryParser.Operator.AND);
        Query q = parser.parse(query);
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        builder.add(q, BooleanClause.Occur.MUST);
        // Cursor cases: both null gives no filter; only upper 500 gives Long.MIN_VALUE..500; only
        // lower 100 gives 100..Long.MAX_VALUE; both give lower..upper, with both bounds inclusive.
        if (lowerCursor == null) {
            lowerCursor = Long.MIN_VALUE;
        } else if (upperCursor == null) {
            upperCursor = Long.MAX_VALUE;
        }
        if (upperCursor != null) {
            Query pointQuery = LongPoint.newRangeQuery(CREATED_AT, lowerCursor, upperCursor);
            Query dvQuery = NumericDocValuesField.newSlowRangeQuery(CREATED_AT, lowerCursor, upperCursor);
            // Lucene uses the point index or the doc values per segment, whichever is cheaper;
            // FILTER restricts the hits without changing their scores.
            builder.add(new IndexOrDocValuesQuery(pointQuery, dvQuery), BooleanClause.Occur.FILTER);
        }
        return builder.build();
    }


    private static Sort sort() {
        // A reversed long sort on createdAt puts the newest documents first; it reads createdAt
        // doc values from the documents.
        return new Sort(new SortField(CREATED_AT, SortField.Type.LONG, true));
    }

    private class SearchableIndexWriterBase implements SearchableIndexWriter {

        @Override
        public void updateDocument(Term term, Iterable<? extends IndexableField> doc) throws Exception {
            indexWriter.updateDocument(term, doc);
        }

        @Override
        public boolean deleteDocument(Term term) throws Exception {
            return indexWriter.deleteDocuments(term) > 0;
        }

        @Override
        public void flushBuffer() throws Exception {
            // Commits until the writer reports nothing pending, so changes made during a commit
            // are also committed before the method returns.
            while (indexWriter.hasUncommittedChanges()) {
                indexWriter.commit();
            }
        }
    }


}

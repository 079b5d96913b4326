/*
 * Drives indexing for one handler. It runs the handler's live query from the last saved timestamp
 * and turns each incoming event into a Lucene document through the handler. It then writes or
 * deletes that document through the shared SearchableIndexWriter. Progress is kept as the highest
 * indexed event timestamp plus a count since the last save, and commitSettingsInfo writes the
 * timestamp into the settings tree so a later start resumes from it. A new storage provider
 * restarts the query from the saved timestamp, restartIndexing resets the timestamp to 0 for a
 * full replay, and search hits go back to the handler to load for the logged user.
 */
package net.elsaza.live.plugins.messenger.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.elsaza.live.Live;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.MainStorageProvider;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsOptions;
import net.elsaza.live.StorageOptions;
import net.elsaza.live.StorageProvider;
import net.elsaza.live.UserDef;
import net.elsaza.live.plugins.messenger.search.document.LongPointSearchField;
import net.elsaza.live.plugins.messenger.search.document.NumericDocValuesField;
import net.elsaza.live.plugins.messenger.search.document.SearchField;
import net.elsaza.live.plugins.messenger.search.document.SearchableDoc;
import net.elsaza.live.plugins.messenger.search.document.StringSearchField;
import net.elsaza.live.plugins.messenger.search.document.TextSearchField;
import net.elsaza.pipes.types.Type;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.Term;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SearchableEventBase implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SearchableEventBase.class);

    private final Live live;
    /**
     * Settings node search/lastIndexedTimestamp/<handler name>, holding this handler's resume
     * point.
     */
    private final SettingsNode lastIndexedNodeInfo;
    /**
     * Highest event timestamp indexed so far; volatile because restartIndexing swaps in a new
     * counter while the scheduled commit reads it.
     */
    private volatile AtomicLong lastIndexedTimestamp = new AtomicLong();
    /**
     * Events indexed since the last save; each commitSettingsInfo call resets it.
     */
    private final AtomicLong nIndexedEvents = new AtomicLong();
    /**
     * The live indexing query; each startIndexing replaces it and stopIndexing closes it.
     */
    private Live.Action runningQueryAction;
    private final Live.Action providerListenerAction;
    private final SearchableIndexWriter indexWriter;
    private final SearchableEventHandler searchableHandler;
    private final LoggedUser loggedUser;

    SearchableEventBase(Live live, SearchableIndexWriter indexWriter, SearchableEventHandler searchableHandler) throws Exception {
        this.live = live;
        this.indexWriter = indexWriter;
        this.searchableHandler = searchableHandler;
        // Captured once; the user itself is looked up again at each load.
        this.loggedUser = live.auth().getLoggedUser();

        SettingsNode settings = live.settings().home().cd("search");
        this.lastIndexedNodeInfo = settings.cd("lastIndexedTimestamp").cd(searchableHandler.searchableName());

        String actionDescription = "Provider Listener for " + searchableHandler.searchableName() + " searchable";
        // Registered at construction, so a provider change restarts the query even before
        // startIndexing is first called.
        this.providerListenerAction = this.live.describeAction(actionDescription,
                this.live.engine()
                        .getMainStorage()
                        .onProvidersChange(new ProviderListenerBase()));

    }

    String searchableName() {
        return searchableHandler.searchableName();
    }

    Set<String> searchableFields() {
        return this.searchableHandler.searchableFields();
    }

    @Override
    public void close() throws Exception {
        try {
            // Stopped in finally, so the query ends even when closing the listener throws.
            providerListenerAction.close();
        } finally {
            stopIndexing();
        }
    }

    synchronized void restartIndexing() throws Exception {
        stopIndexing();
        // Zero here and in the settings makes startIndexing read 0 and ask the handler for events
        // from timestamp 0.
        this.lastIndexedTimestamp = new AtomicLong();
        nIndexedEvents.set(0L);
        this.lastIndexedNodeInfo.set(0L);
        startIndexing();
    }

    synchronized void stopIndexing() throws Exception {
        if (this.runningQueryAction != null)
            this.runningQueryAction.close();
    }

    synchronized void startIndexing() throws Exception {
        // Null when nothing has been saved yet; the handler gets the null as the start.
        Long lastTimestamp = getLastIndexedTimestamp();
        Query query = searchableHandler.createQuery(lastTimestamp);
        runningQueryAction = live.engine()
                .runQueries(query.listenWith(new QueryListener.Empty() {
                    @Override
                    public void onEvent(QueryEvent event, boolean history) throws Exception {
                        for ( Map<String, Object> evt : event) {
                            processEventToSearchable(evt);
                        }
                    }
                }));
    }

    List<Map<String, Object>> loadEventsFrom(List<SearchableDoc> foundDocs) throws Exception {
        UserDef user = loggedUser.getUser();
        // Gets the current user at call time and passes every hit to the handler, which returns
        // the event maps it loads.
        return searchableHandler.loadFoundEvents(user, foundDocs);
    }

    private Long getLastIndexedTimestamp() {
        Long oldLastTimestamp = lastIndexedNodeInfo.get(Long.class);
        if (oldLastTimestamp != null) {
            long now = live.time().clock().now();
            // A saved timestamp ahead of the clock is clamped to now: a saved 2000 with now at
            // 1500 starts from 1500.
            if (oldLastTimestamp > now) {
                LOGGER.warn("Last timestamp for type {} -> {} in the future (now {}), ignoring",
                        searchableHandler.searchableName(), oldLastTimestamp, now);
                oldLastTimestamp = now;
            }
        }
        return oldLastTimestamp;
    }

    public void commitSettingsInfo() {
        try {
            long lastCommittedTimestamp = lastIndexedTimestamp.get();
            // getAndSet(0) takes the count and resets it in one step, so events indexed meanwhile
            // count toward the next run.
            long numIndexedEvents = nIndexedEvents.getAndSet(0);
            // If nothing was indexed since the last run, the settings are not written.
            if (numIndexedEvents > 0) {
                // Written with settings logging turned off, since this runs every minute.
                lastIndexedNodeInfo.withOptions(new SettingsOptions()
                        .enableLog(false), () -> {
                    lastIndexedNodeInfo.set(lastCommittedTimestamp);
                    return null;
                });
                LOGGER.info("{} {} events added to search index. Last timestamp {}", numIndexedEvents, searchableName(), lastCommittedTimestamp);
            }
        } catch (Exception e) {
            // Caught, so a settings error is only logged and does not reach the scheduler thread.
            LOGGER.error("Error updating settings info for " + searchableName(), e);
        }
    }

    private void processEventToSearchable(Map<String, Object> event) throws Exception {
        String eventType = Type.STRING.cast(event.get("__type"));
        Double eventTimestamp = Type.NUMBER.cast(event.get("timestamp"));
        String eventUid = Type.STRING.cast(event.get("uid"));
        // Events missing a type, timestamp or uid are skipped and the index is not touched.
        if (eventType == null || eventTimestamp == null || eventUid == null) {
            return;
        }

        // The type prefix keeps uids of different event types apart: type message with uid 42
        // gives message:42.
        String uid = eventType + ':' + eventUid;

        // Only the presence of __delete matters, not its value; the document with that uid term is
        // removed and progress does not advance.
        if (event.containsKey("__delete")) {
            boolean deleted = indexWriter.deleteDocument(new Term("uid", uid));
            LOGGER.info(" deleting event from index {} uid-> {}", deleted, eventUid);
            return;
        }

        List<SearchField> document = searchableHandler.eventToSearchable(uid, event);
        // The handler can return null or an empty list to leave an event unindexed; progress then
        // stays unchanged.
        if (document == null || document.isEmpty()) {
            return;
        }
        // Replaces the document with the same uid term, so a repeated event does not create a
        // duplicate, provided the handler's fields include an indexed uid with this value.
        indexWriter.updateDocument(new Term("uid", uid), translateToLuceneDoc(document));
        // Keeps the maximum: with 1000 stored, an event at 900 leaves 1000 and one at 1200 moves
        // it to 1200; fractional timestamps are truncated.
        lastIndexedTimestamp.accumulateAndGet(eventTimestamp.longValue(), Math::max);
        nIndexedEvents.incrementAndGet();
    }

    private List<Field> translateToLuceneDoc(List<SearchField> searchFields) {
        List<Field> luceneFields = new ArrayList<>();
        for (SearchField sf : searchFields) {
            // Checked in this order; a field of any other type is left out of the document.
            if (sf instanceof StringSearchField) {
                luceneFields.add(new StringField(sf.name(), sf.stringValue(), sf.isStore() ? Field.Store.YES : Field.Store.NO));
            } else if (sf instanceof TextSearchField) {
                luceneFields.add(new TextField(sf.name(), sf.stringValue(), sf.isStore() ? Field.Store.YES : Field.Store.NO));
            } else if (sf instanceof LongPointSearchField) {
                // Point fields serve range queries only and are never stored.
                luceneFields.add(new LongPoint(sf.name(), ((LongPointSearchField) sf).getValue()));
            } else if (sf instanceof NumericDocValuesField) {
                // Doc values back the sort and the slow range query on createdAt; the project's
                // NumericDocValuesField maps to Lucene's class of the same name.
                luceneFields.add(new org.apache.lucene.document.NumericDocValuesField(sf.name(), ((NumericDocValuesField) sf).getValue()));
            }
        }
        return luceneFields;
    }

    /**
     * Keeps the saved timestamp and only reruns the query; errors are logged, not thrown, to the
     * provider callback.
     */
    private synchronized void restartIndexingQuery() {
        try {
            stopIndexing();
            startIndexing();
        } catch (Exception e) {
            LOGGER.error("Error running {} indexing query", searchableName(), e);
        }
    }


    private class ProviderListenerBase implements MainStorageProvider.ProviderListener {
        @Override
        public void onProviderAdded(String name, StorageProvider provider, StorageOptions options) {
            restartIndexingQuery();
        }
    }

}

/*
 * Runs a set of queries and blocks until each has finished. Each query's listener is wrapped in an
 * AwaitableListener whose one-count latch is released by the DestroyInfo control event. The
 * wrapped queries must be added before they are run, and await then waits on every latch in the
 * order added. The static runSyncQueries methods adapt an engine or connector to RunQueries, run
 * the wrapped queries, wait, and only then close the handle the run returned.
 */
package net.elsaza.live.util;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.elsaza.live.ControlEvent;
import net.elsaza.live.DestroyInfo;
import net.elsaza.live.Live;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.live.StatementContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncQuery {
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncQuery.class);
    private final List<AwaitableListener> listeners;

    public SyncQuery() {
        listeners = new ArrayList<>();
    }

    public SyncQuery(int length) {
        listeners = new ArrayList<>(length);
    }

    @Deprecated
    public static void runSyncQueries(Live.Engine engine, Query... queries) throws Exception {
        runSyncQueries(q -> {
            // The statement context is flushed before leaving the try, and the action handed back
            // through release is what the caller closes after waiting.
            try (StatementContext ctx = engine.newStatementContext(); AutoHolder<Live.Action> action = new AutoHolder<>(engine.runQueries(q))) {
                ctx.flush();
                return action.release();
            }
        }, queries);
    }

    public static void runSyncQueries(Live.Queries connector, Query... queries) throws Exception {
        runSyncQueries(q -> {
            try (StatementContext ctx = connector.newContext(); AutoHolder<Live.Action> action = new AutoHolder<>(connector.run(q))) {
                ctx.flush();
                return action.release();
            }
        }, queries);
    }

    public static void runSyncQueries(RunQueries runQueries, Query... queries) throws Exception {
        SyncQuery sync = new SyncQuery(queries.length);
        // The array passed to runQueries holds what add returned: the queries whose listeners
        // count down the latches that await waits on.
        queries = Arrays.stream(queries).map(sync::add).toArray(Query[]::new);

        // The handle from runQueries is closed after await returns, or when it throws.
        try (AutoCloseable ignored = runQueries.runQueries(queries)) {
            sync.await();
        }
    }

    public AwaitableListener add(QueryListener listener) {
        AwaitableListener answer = new AwaitableListener(listener);
        listeners.add(answer);
        return answer;
    }

    public Query add(Query query) {
        // A follow query is still wrapped; only a warning is logged.
        if (query.getFollow()) LOGGER.warn("Wrapping on realtime query {}", query);
        return query.listenWith(add(query.getListener()));
    }

    public void await() throws InterruptedException {
        for (AwaitableListener listener : listeners)
            listener.await();
    }

    /**
     * One deadline is shared by all listeners, and each waits only for the time left, so 5 seconds
     * with a first latch taking 2 leaves about 3 for the rest; the method returns false at the
     * first latch not released in time.
     */
    public boolean await(long amount, TimeUnit unit) throws InterruptedException {
        long target = System.nanoTime() + unit.toNanos(amount);
        for (AwaitableListener listener : listeners)
            if (!listener.await(target - System.nanoTime(), TimeUnit.NANOSECONDS))
                return false;

        return true;
    }

    public interface Listener extends QueryListener.Default {
        /**
         * Implementations that override this variant receive the query's latch; the default
         * ignores it and calls the two-argument onEvent.
         */
        default void onEvent(QueryEvent event, boolean inHistory, CountDownLatch latch) throws Exception {
            onEvent(event, inHistory);
        }
    }

    @FunctionalInterface
    public interface RunQueries {
        AutoCloseable runQueries(Query... queries) throws Exception;
    }

    private static final class DelegatingListener implements Listener {
        private final QueryListener listener;

        private DelegatingListener(QueryListener listener) {
            this.listener = listener;
        }

        @Override
        public void onEvent(QueryEvent event, boolean inHistory) throws Exception {
            listener.onEvent(event, inHistory);
        }

        @Override
        public void onControl(ControlEvent event) throws Exception {
            listener.onControl(event);
        }
    }

    public static final class AwaitableListener implements QueryListener {
        private final Listener listener;
        private final CountDownLatch latch;

        private AwaitableListener(QueryListener listener) {
            Preconditions.checkNotNull(listener);
            // A Listener is used as is, so its three-argument override is reached; any other
            // listener is wrapped to forward to its two-argument onEvent.
            this.listener = listener instanceof Listener ? (Listener) listener : new DelegatingListener(listener);
            this.latch = new CountDownLatch(1);
        }

        @Override
        public void onEvent(QueryEvent event, boolean inHistory) throws Exception {
            listener.onEvent(event, inHistory, latch);
        }

        @Override
        public void onControl(ControlEvent event) throws Exception {
            // The latch is released before forwarding, so waiters wake even if the listener then
            // throws; a second DestroyInfo has no further effect.
            if (event instanceof DestroyInfo) latch.countDown();
            listener.onControl(event);
        }

        public void await() throws InterruptedException {
            latch.await();
        }

        public boolean await(long amount, TimeUnit unit) throws InterruptedException {
            return latch.await(amount, unit);
        }
    }
}

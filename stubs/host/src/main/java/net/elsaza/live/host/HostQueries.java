// Stand-in for the absent platform host: runs queries over the main storage and the lobby (the pipes engine is not rebuilt).
package net.elsaza.live.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.elsaza.live.ControlEvent;
import net.elsaza.live.DestroyInfo;
import net.elsaza.live.EndHistoryInfo;
import net.elsaza.live.Event;
import net.elsaza.live.EventIterator;
import net.elsaza.live.Live;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.live.StartInfo;
import net.elsaza.live.StartRealTimeInfo;
import net.elsaza.live.StatementContext;
import net.elsaza.live.StopInfo;
import net.elsaza.live.StopReason;
import net.elsaza.live.StorageQuery;
import net.elsaza.live.StorageQueryOptions;
import net.elsaza.pipes.time.TimeSpan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A query selects the stored events of the event type(s) that lead its expression (the first
 * name, or the first name of each '|' item of a leading parenthesised group) within its span,
 * and delivers StartInfo, those events (history, oldest first), EndHistoryInfo, then, when it
 * follows, StartRealTimeInfo and the new lobby events of those types, and StopInfo and
 * DestroyInfo at its end (closing the action ends a following query). Filters, flags and what
 * follows "=>" are not evaluated.
 */
public class HostQueries {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostQueries.class);

    private final HostStorage storage;
    private final ExecutorService executor = Executors.newCachedThreadPool(HostThreads.daemon("query"));
    private final Set<Running> running = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public HostQueries(HostStorage storage) {
        this.storage = storage;
    }

    /**
     * Queries start at once; the context only groups them.
     */
    public StatementContext newContext() {
        return new StatementContext() {
            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }

    public Live.Action run(Query... queries) {
        List<Running> started = new ArrayList<>();
        for (Query query : queries) {
            Running r = new Running(query);
            running.add(r);
            started.add(r);
            executor.execute(r::start);
        }
        return () -> started.forEach(Running::stop);
    }

    public void shutdown() {
        new ArrayList<>(running).forEach(Running::stop);
        executor.shutdownNow();
    }

    /**
     * The event types that lead the expression, lower-cased as stored.
     */
    private static List<String> leadingTypes(String expression) {
        List<String> types = new ArrayList<>();
        if (expression == null)
            return types;
        String text = expression.trim();
        if (text.startsWith("(")) {
            int depth = 0;
            int end = -1;
            char quote = 0;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (quote != 0) {
                    if (c == '\\')
                        i++;
                    else if (c == quote)
                        quote = 0;
                } else if (c == '\'' || c == '"') {
                    quote = c;
                } else if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    if (--depth == 0) {
                        end = i;
                        break;
                    }
                }
            }
            String group = text.substring(1, end < 0 ? text.length() : end);
            for (String item : splitTopLevel(group, '|')) {
                String name = firstName(item);
                if (name != null)
                    types.add(name);
            }
        } else {
            String name = firstName(text);
            if (name != null)
                types.add(name);
        }
        return types;
    }

    private static List<String> splitTopLevel(String text, char separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == '\\')
                    i++;
                else if (c == quote)
                    quote = 0;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
            } else if (c == separator && depth == 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private static String firstName(String text) {
        String t = text.trim();
        while (t.startsWith("("))
            t = t.substring(1).trim();
        int i = 0;
        while (i < t.length() && !Character.isWhitespace(t.charAt(i)) && "|()[]{}=,'\"<>!".indexOf(t.charAt(i)) < 0)
            i++;
        if (i == 0)
            return null;
        return Event.normalize(t.substring(0, i));
    }

    private final class Running {
        private final Query query;
        private final QueryListener listener;
        private final Object lock = new Object();
        private List<String> types;
        private long begin = TimeSpan.NO_BEGIN;
        private long end = TimeSpan.NO_END;
        private boolean stopped;
        private boolean realtime;
        private Live.Action following;

        private Running(Query query) {
            this.query = query;
            this.listener = query.getListener();
        }

        private void start() {
            long started = System.currentTimeMillis();
            try {
                types = leadingTypes(query.getExpression());
                TimeSpan span = query.getSpan();
                if (span != null) {
                    begin = span.begin();
                    end = span.end();
                }
                LOGGER.info("Query {} reads types {} in [{}, {})", query, types, begin, end);

                synchronized (lock) {
                    if (stopped)
                        return;
                    control(new StartInfo());
                }

                List<Event> history = new ArrayList<>();
                for (String type : new LinkedHashSet<>(types)) {
                    if (begin >= end)
                        break;
                    try (EventIterator it = storage.query(new StorageQuery(type).withFlags(StorageQuery.Flag.NOCOUNT),
                            begin, end, new StorageQueryOptions(false, false))) {
                        while (it.moveNext()) {
                            if (isStopped())
                                return;
                            history.add(it.current());
                        }
                    }
                }
                if (types.size() > 1)
                    history.sort(null);

                synchronized (lock) {
                    if (stopped)
                        return;
                    for (Event event : history)
                        event(event, true);
                    if (query.getFollow())
                        following = storage.follow(this::onLobbyEvent);
                    long now = System.currentTimeMillis();
                    control(new EndHistoryInfo(Math.min(end, now), now - started));
                    if (query.getFollow()) {
                        realtime = true;
                        control(new StartRealTimeInfo());
                    } else {
                        finish(new StopReason.NoRealtime());
                    }
                }
            } catch (Throwable e) {
                LOGGER.warn("Query {} failed", query, e);
                synchronized (lock) {
                    if (!stopped)
                        finish(new StopReason.Error(e));
                }
            }
        }

        private void onLobbyEvent(Event event) {
            if (!types.contains(event.type()))
                return;
            synchronized (lock) {
                if (realtime && !stopped)
                    event(event, false);
            }
        }

        private boolean isStopped() {
            synchronized (lock) {
                return stopped;
            }
        }

        private void stop() {
            synchronized (lock) {
                if (!stopped)
                    finish(new StopReason.Shutdown());
            }
        }

        // under lock
        private void finish(StopReason reason) {
            LOGGER.info("Query {} stops: {}", query, reason);
            stopped = true;
            realtime = false;
            if (following != null)
                following.close();
            running.remove(this);
            control(new StopInfo(reason));
            control(new DestroyInfo());
        }

        private void event(Event event, boolean history) {
            Map<String, Object> content = new LinkedHashMap<>(event);
            try {
                listener.onEvent(new QueryEvent(content), history);
            } catch (Exception e) {
                LOGGER.warn("Listener of query {} failed on an event", query, e);
            }
        }

        private void control(ControlEvent event) {
            try {
                listener.onControl(event);
            } catch (Exception e) {
                LOGGER.warn("Listener of query {} failed on {}", query, event.type(), e);
            }
        }
    }
}

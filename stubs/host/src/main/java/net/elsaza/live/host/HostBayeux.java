// Stand-in for the absent platform host: publishes queries on CometD channels for the client.
package net.elsaza.live.host;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import net.elsaza.live.BayeuxChannel;
import net.elsaza.live.BayeuxQueryListener;
import net.elsaza.live.ControlEvent;
import net.elsaza.live.DestroyInfo;
import net.elsaza.live.Live;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.live.QueryResponse;
import net.elsaza.live.StringIds;

import org.cometd.bayeux.Promise;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each query gets a channel "/live/query/&lt;id&gt;" of its own and starts when the first client
 * subscribes to it (the client posts to /rest/query, then subscribes to the channel it was told);
 * it is closed when its last subscriber leaves, and dropped when nobody subscribes in time.
 */
public class HostBayeux {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostBayeux.class);
    private static final long SUBSCRIBE_TIMEOUT_MS = 120_000;

    private final HostQueries queries;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(HostThreads.daemon("bayeux"));
    private volatile BayeuxServer bayeux;
    private volatile LocalSession session;

    public HostBayeux(HostQueries queries) {
        this.queries = queries;
    }

    public void start(BayeuxServer bayeux) {
        this.bayeux = bayeux;
        LocalSession local = bayeux.newLocalSession("live-host");
        local.handshake();
        this.session = local;
    }

    public void stop() {
        timer.shutdownNow();
        LocalSession local = session;
        if (local != null)
            local.disconnect();
    }

    public QueryResponse register(Query query, Function<BayeuxChannel, ? extends QueryListener> listeners) {
        BayeuxServer server = bayeux;
        if (server == null)
            throw new IllegalStateException("CometD is not started");

        String id = "/live/query/" + StringIds.newId();
        ServerChannel channel = server.createChannelIfAbsent(id, c -> c.setPersistent(true)).getReference();
        BayeuxChannel bayeuxChannel = new BayeuxChannel() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public void publish(Map<String, Object> message) {
                channel.publish(session, message, Promise.noop());
            }

            @Override
            public String toString() {
                return id;
            }
        };
        QueryListener made = listeners != null ? listeners.apply(bayeuxChannel) : null;
        QueryListener listener = made != null ? made : new BayeuxQueryListener(bayeuxChannel);

        AtomicBoolean started = new AtomicBoolean();
        AtomicReference<Live.Action> action = new AtomicReference<>();
        QueryListener ending = new QueryListener() {
            @Override
            public void onEvent(QueryEvent event, boolean history) throws Exception {
                listener.onEvent(event, history);
            }

            @Override
            public void onControl(ControlEvent event) throws Exception {
                listener.onControl(event);
                if (event instanceof DestroyInfo)
                    channel.setPersistent(false);
            }
        };

        channel.addListener(new ServerChannel.SubscriptionListener() {
            @Override
            public void subscribed(ServerSession subscriber, ServerChannel ch, ServerMessage message) {
                if (started.compareAndSet(false, true)) {
                    LOGGER.info("Starting {} on {}", query, id);
                    action.set(queries.run(query.listenWith(ending)));
                }
            }

            @Override
            public void unsubscribed(ServerSession subscriber, ServerChannel ch, ServerMessage message) {
                if (ch.getSubscribers().isEmpty()) {
                    Live.Action running = action.get();
                    if (running != null)
                        running.close();
                    ch.setPersistent(false);
                }
            }
        });

        timer.schedule(() -> {
            if (!started.get()) {
                LOGGER.info("Nobody subscribed to {} in time; dropping {}", id, query);
                channel.setPersistent(false);
                channel.remove();
            }
        }, SUBSCRIBE_TIMEOUT_MS, TimeUnit.MILLISECONDS);

        return new QueryResponse(id, query.getDescription());
    }
}

/*
 * Links one user's real-time subscription on a Bayeux channel to the messenger. When streaming
 * starts the connection is added to the registry, and when it stops it is removed, so the registry
 * follows the live subscriptions. Each batch of query events is filtered for this connection's
 * user and super-user flag before it goes on to the parent listener.
 */
package net.elsaza.live.plugins.messenger.connections;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.elsaza.live.BayeuxChannel;
import net.elsaza.live.BayeuxQueryListener;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.StartRealTimeInfo;
import net.elsaza.live.StopInfo;
import net.elsaza.live.plugins.messenger.api.MessengerEventFilters;

public class MessengerConnectionListener extends BayeuxQueryListener {
    private final MessengerConnectionsRegistry connectionsRegistry;
    private final MessengerEventFilters eventFilters;
    private final UserConnection connection;

    /**
     * The connection is fixed for the listener's lifetime and is the key passed to the registry on
     * start and stop.
     */
    public MessengerConnectionListener(BayeuxChannel channel, UserConnection connection,
                                       MessengerConnectionsRegistry connectionsRegistry,
                                       MessengerEventFilters eventFilters) {

        super(channel);
        this.connection = connection;
        this.connectionsRegistry = connectionsRegistry;
        this.eventFilters = eventFilters;
    }

    @Override
    public void onStartRealTime(StartRealTimeInfo event) throws Exception {
        // The parent handler runs first, then the connection is registered.
        super.onStartRealTime(event);
        connectionsRegistry.register(connection);
    }

    @Override
    public void onStop(StopInfo event) throws Exception {
        super.onStop(event);
        connectionsRegistry.remove(connection);
    }

    @Override
    public void onEvent(QueryEvent event, boolean history) {
        // Each event is copied into a LinkedHashMap, keeping its key order, before the filter sees
        // it; only events the filters accept for this user stay in the batch.
        List<Map<String, Object>> filteredEvents = event.stream()
                .map(LinkedHashMap::new)
                .filter(liveEvent -> eventFilters.filterEvent(connection.getUserId(), connection.isSuperUser(), liveEvent))
                .collect(Collectors.toList());
        // An empty result sends nothing, so a batch that is wholly filtered out never reaches the
        // subscriber. The history flag is passed through unchanged.
        if (!filteredEvents.isEmpty()) {
            super.onEvent(new QueryEvent(filteredEvents), history);
        }
    }
}

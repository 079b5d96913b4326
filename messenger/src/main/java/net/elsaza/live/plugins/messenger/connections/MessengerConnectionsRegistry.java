/*
 * Counts live messenger connections in a multiset and turns them into per-user join and leave
 * actions. A user can hold several connections at once, so ControlActionsManager hears about a
 * join only when a user's first connection appears, and about a leave only when the last one goes.
 * Every method is synchronized, so the count checks and the change between them run as one step.
 */
package net.elsaza.live.plugins.messenger.connections;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.elsaza.live.plugins.messenger.chat.ControlActionsManager;
import net.elsaza.live.plugins.messenger.data.UserData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessengerConnectionsRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessengerConnectionsRegistry.class);

    /**
     * A multiset so equal connections (same user and host) are counted once for each registration,
     * not merged.
     */
    private final Multiset<UserConnection> connections = HashMultiset.create();
    private final ControlActionsManager controlActionsManager;

    public MessengerConnectionsRegistry(ControlActionsManager controlActionsManager) {
        this.controlActionsManager = controlActionsManager;
    }

    public synchronized void register(UserConnection connection) {
        LOGGER.info("Messenger connection registered by user {}", connection.getUserName());
        // Checked before adding; for example, a user opening a second tab already has one
        // connection, so no new join action is sent.
        boolean userNotRegistered = connections.stream().noneMatch(c -> connection.getUserId().equals(c.getUserId()));
        connections.add(connection);
        if (userNotRegistered && connections.stream().filter(c -> connection.getUserId().equals(c.getUserId())).count() == 1) {
            LOGGER.info("Messenger joined action by user {}", connection.getUserName());
            controlActionsManager.userJoinedMessengerAction(connection.userData());
        }
    }

    public synchronized boolean remove(UserConnection connection) {
        LOGGER.info("Messenger connection removed by user {}", connection.getUserName());
        // Counted before removing. With two connections open, closing one leaves one, and no leave
        // action follows.
        boolean hadOneConnection = connections.stream().filter(c -> connection.getUserId().equals(c.getUserId())).count() == 1;
        boolean removeResult = connections.remove(connection);
        // A connection that was not registered does not change the count, so its user's remaining
        // connection still blocks the leave action.
        if(hadOneConnection && connections.stream().noneMatch(c -> connection.getUserId().equals(c.getUserId()))) {
            LOGGER.info("Messenger left action by user {}", connection.getUserName());
            controlActionsManager.userLeftMessengerAction(connection.userData());
        }
        return removeResult;
    }

    /**
     * One entry per user: fresh UserData objects are deduplicated with distinct(), which relies on
     * UserData's equals.
     */
    public synchronized List<UserData> registeredUsers() {
        return connections.stream()
                .map(c -> new UserData(c.getUserId(), c.getUserName()))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Gives one entry per open connection, so a user with three connections appears three times; a
     * null id gives an empty list.
     */
    public synchronized List<UserData> byUserId(Integer userId) {
        if (userId == null) return Collections.emptyList();
        return connections.stream()
                .filter(c -> userId.equals(c.getUserId()))
                .map(UserConnection::userData)
                .collect(Collectors.toList());
    }
}

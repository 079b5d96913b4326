package net.elsaza.live;

import java.util.Map;

/**
 * A CometD channel that publishes the messages of one query to its subscribers. The platform
 * implements it; the messages are the maps {@link BayeuxQueryListener} builds, as the client
 * (LiveClient.MessageHandler) reads them.
 */
public interface BayeuxChannel {
    /**
     * The channel name, as in {@link QueryResponse#getChannel()}.
     */
    String getId();

    /**
     * Sends one message to the subscribers of the channel.
     */
    void publish(Map<String, Object> message);
}

package net.elsaza.live;

/**
 * What registering a query for CometD answers: the channel its messages are published on (the
 * client subscribes to it and reads "channel" from the JSON) and the query's description.
 */
public class QueryResponse {
    private final String channel;
    private final String description;

    public QueryResponse(String channel, String description) {
        this.channel = channel;
        this.description = description;
    }

    public String getChannel() {
        return channel;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return channel + (description != null ? " (" + description + ")" : "");
    }
}

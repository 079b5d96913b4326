package net.elsaza.live;

import java.util.Objects;

/**
 * What registering a query for CometD answers: the channel its messages are published on (the
 * client subscribes to it and reads "channel" from the JSON) and the query's description.
 */
public class QueryResponse {
    private final String channel;
    private final String description;

    public QueryResponse(String channel) {
        this(channel, null);
    }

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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QueryResponse)) return false;
        QueryResponse that = (QueryResponse) o;
        return Objects.equals(channel, that.channel) && Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(channel, description);
    }

    @Override
    public String toString() {
        return channel + (description != null ? " (" + description + ")" : "");
    }
}

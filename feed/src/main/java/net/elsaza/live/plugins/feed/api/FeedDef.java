package net.elsaza.live.plugins.feed.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A feed: the event types it shows (each with its filter and the field that holds its time), the
 * pipes its events go through, and the description and url its queries carry. Bound from JSON by
 * fields.
 */
public class FeedDef {
    private List<FeedItem> items;
    private List<String> pipes;
    private String description;
    private String url;

    /**
     * Never null.
     */
    public List<FeedItem> getItems() {
        return items != null ? items : Collections.emptyList();
    }

    public FeedDef addItem(FeedItem item) {
        if (items == null)
            items = new ArrayList<>();
        items.add(item);
        return this;
    }

    public List<String> getPipes() {
        return pipes;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    /**
     * One event type of a feed: its type name, the filter (pipes syntax) its events must match and
     * the field used as their timestamp (none: the event's own timestamp).
     */
    public static class FeedItem {
        private String type;
        private String filter;
        private String timestamp;

        public FeedItem() {
        }

        public FeedItem(String type, String filter, String timestamp) {
            this.type = type;
            this.filter = filter;
            this.timestamp = timestamp;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getFilter() {
            return filter;
        }

        public void setFilter(String filter) {
            this.filter = filter;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }
    }
}

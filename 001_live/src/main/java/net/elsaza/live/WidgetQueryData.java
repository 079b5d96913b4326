package net.elsaza.live;

import java.util.Collections;
import java.util.List;

/**
 * What a widget query handler answers: layers of queries to run for the widget, and the url the
 * widget links to.
 */
public class WidgetQueryData {
    private final List<WidgetQueryLayer> layers;
    private final String url;

    public WidgetQueryData(List<WidgetQueryLayer> layers, String url) {
        this.layers = layers != null ? Collections.unmodifiableList(layers) : Collections.emptyList();
        this.url = url;
    }

    public List<WidgetQueryLayer> layers() {
        return layers;
    }

    public String url() {
        return url;
    }

    /**
     * Queries drawn together on one layer of the widget.
     */
    public static class WidgetQueryLayer {
        private final List<Query> queries;

        public WidgetQueryLayer(List<Query> queries) {
            this.queries = queries != null ? Collections.unmodifiableList(queries) : Collections.emptyList();
        }

        public List<Query> queries() {
            return queries;
        }
    }
}

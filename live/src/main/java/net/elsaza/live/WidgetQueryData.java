package net.elsaza.live;

import java.util.List;

/**
 * What a widget query handler answers: layers of queries to run for the widget, and the url the
 * widget links to. Served as JSON by its fields.
 */
public class WidgetQueryData {
    private final List<WidgetQueryLayer> layers;
    private final String url;

    public WidgetQueryData(List<WidgetQueryLayer> layers, String url) {
        this.layers = layers;
        this.url = url;
    }

    /**
     * Queries drawn together on one layer of the widget.
     */
    public static class WidgetQueryLayer {
        private final List<Query> queries;

        public WidgetQueryLayer(List<Query> queries) {
            this.queries = queries;
        }
    }
}

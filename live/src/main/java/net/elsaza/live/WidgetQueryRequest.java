package net.elsaza.live;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What a widget asks its handler for: the dashboard it is on, the span, whether to follow, the
 * dashboard's lookup values and the widget's configuration (JSON). Bound from JSON by fields.
 */
public class WidgetQueryRequest {
    private Integer dashboardId;
    private String span;
    private boolean follow;
    private Map<String, List<String>> lookupValues;
    private JsonElement config;

    public Integer dashboardId() {
        return dashboardId;
    }

    public String span() {
        return span;
    }

    public boolean follow() {
        return follow;
    }

    /**
     * Never null.
     */
    public Map<String, List<String>> lookupValues() {
        return lookupValues != null ? lookupValues : Collections.emptyMap();
    }

    /**
     * Never null: JSON null when the widget has no configuration.
     */
    public JsonElement config() {
        return config != null ? config : JsonNull.INSTANCE;
    }
}

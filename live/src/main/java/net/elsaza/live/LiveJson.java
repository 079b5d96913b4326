package net.elsaza.live;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

/**
 * The platform's JSON: Gson binding objects by their fields (maps as objects, numbers read into
 * untyped places as doubles), without HTML escaping.
 */
public final class LiveJson {
    private static final Gson GSON = builder().create();

    private LiveJson() {
    }

    /**
     * A builder with the platform's settings, to add adapters to.
     */
    public static GsonBuilder builder() {
        return new GsonBuilder().disableHtmlEscaping();
    }

    public static Gson create() {
        return GSON;
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static JsonElement toJsonTree(Object value) {
        return GSON.toJsonTree(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJson(JsonElement json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}

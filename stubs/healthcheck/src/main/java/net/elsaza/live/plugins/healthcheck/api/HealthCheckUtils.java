// Stand-in for the absent healthcheck plugin: its API, only the members the project's plugins call.
package net.elsaza.live.plugins.healthcheck.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.elsaza.live.Callback;
import net.elsaza.live.Live;
import net.elsaza.live.plugins.healthcheck.StubHealthcheckMonitorService;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers the healthcheck plugin offers to monitors.
 */
public final class HealthCheckUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(HealthCheckUtils.class);

    private HealthCheckUtils() {
    }

    /**
     * The name of this host.
     */
    public static String hostNameSupplier() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }

    /**
     * The fields every statistics event of a monitor carries: its type, the host and when it was made.
     */
    @NotNull
    public static Map<String, Object> loadBaseEvent(@NotNull Live live, @NotNull String eventType,
                                                    @NotNull Callback<String, UnknownHostException> hostNameSupplier) {
        String host;
        try {
            host = hostNameSupplier.call();
        } catch (UnknownHostException e) {
            LOGGER.warn("Unable to resolve the host name: {}", e.getMessage());
            host = "unknown";
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("__type", eventType);
        event.put("__src", "healthcheck");
        event.put("hostname", host);
        event.put("timestamp", live.time().clock().now());
        return event;
    }

    /**
     * Mails the JSON statistics to the recipients, the JSON as an attachment.
     * The stand-in writes the mail to its mail folder (see {@link StubHealthcheckMonitorService}).
     */
    public static void sendEmailWithAttachments(@NotNull Live live, @NotNull String json, @NotNull List<String> recipients) throws Exception {
        HealthcheckMonitorService service = live.system().getPluginService(HealthcheckMonitorService.class);
        if (!(service instanceof StubHealthcheckMonitorService))
            throw new IllegalStateException("No healthcheck service to send mails with");

        String type = statsType(json);
        String host = statsHost(json);
        String subject = "Healthcheck statistics: " + type + (host != null ? " from " + host : "");
        String body = "Statistics " + type + " attached.";
        ((StubHealthcheckMonitorService) service).sendEmailWithAttachments(subject, recipients, body,
                Collections.singletonMap(type + ".json", json));
    }

    private static String statsType(String json) {
        String type = field(json, "__type");
        return type != null ? type : "stats";
    }

    private static String statsHost(String json) {
        return field(json, "hostname");
    }

    private static String field(String json, String name) {
        try {
            JsonElement tree = JsonParser.parseString(json);
            if (!tree.isJsonObject())
                return null;
            JsonObject obj = tree.getAsJsonObject();
            JsonElement value = obj.get(name);
            return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}

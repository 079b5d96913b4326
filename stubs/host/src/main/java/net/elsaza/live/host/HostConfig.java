// Stand-in for the absent platform host: the host's config, read from a JSON file.
package net.elsaza.live.host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's config: the port, the data directory, the entity database, the users, the plugins in
 * load order and the extension instances to register once the plugins have started.
 */
public class HostConfig {
    public int port = 8080;
    public String dataDirectory = "target/live-data";
    public Database database = new Database();
    public List<UserConfig> users = new ArrayList<>();
    public List<PluginConfig> plugins = new ArrayList<>();
    public List<ExtensionInstance> extensions = new ArrayList<>();
    /**
     * When present, the healthcheck stand-in is registered as the HealthcheckMonitorService plugin
     * service with this HealthcheckConfig (e.g. {"generalStatsRecipient": "stats@example.com"});
     * its mails are written to &lt;dataDirectory&gt;/mails.
     */
    public JsonObject healthcheck;

    public static class Database {
        public String url = "jdbc:postgresql://localhost:5432/live";
        public String username = "live";
        public String password = "live";
    }

    public static class UserConfig {
        public String username;
        public String password;
        public String name;
        public String email;
        public boolean superuser;
        public List<String> permissions = new ArrayList<>();
        /**
         * The user's time zone id (e.g. "America/Sao_Paulo"), or null when unknown.
         */
        public String timeZone;

        public UserConfig() {
        }

        public UserConfig(String username, String password, boolean superuser, String... permissions) {
            this.username = username;
            this.password = password;
            this.superuser = superuser;
            this.permissions = new ArrayList<>(List.of(permissions));
        }
    }

    public static class PluginConfig {
        public String name;
        public String main;
    }

    public static class ExtensionInstance {
        public String type;
        public String name;
        public JsonObject config = new JsonObject();
    }

    public static HostConfig read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            HostConfig config = new Gson().fromJson(reader, HostConfig.class);
            if (config == null)
                throw new IOException("Empty config: " + file);
            return config;
        }
    }

    public UserConfig user(String username) {
        for (UserConfig user : users)
            if (user.username != null && user.username.equalsIgnoreCase(username))
                return user;
        return null;
    }
}

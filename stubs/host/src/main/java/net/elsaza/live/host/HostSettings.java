// Stand-in for the absent platform host: the settings tree, kept in a JSON file of the data directory.
package net.elsaza.live.host;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.elsaza.live.LiveJson;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsOptions;
import net.elsaza.live.SettingsRoot;

/**
 * A tree of JSON values: each value sits at a path of names joined by '/'. A node exists while it
 * or a node below it holds a value. Every write saves the whole tree to the file.
 */
public class HostSettings {
    private final Path file;
    private final Gson gson = LiveJson.create();
    private final TreeMap<String, JsonElement> values = new TreeMap<>();

    public HostSettings(Path file) throws IOException {
        this.file = file;
        if (Files.exists(file)) {
            JsonObject stored = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : stored.entrySet())
                values.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The settings a plugin sees: its home is the node "plugins/&lt;name&gt;".
     */
    public SettingsRoot rootFor(String plugin) {
        return new SettingsRoot() {
            @Override
            public SettingsNode home() {
                return node("plugins/" + plugin);
            }

            @Override
            public SettingsNode root() {
                return node("");
            }

            @Override
            public SettingsNode privateUser(Integer userId) {
                return node("core/user").cd(String.valueOf(userId));
            }
        };
    }

    public SettingsNode node(String path) {
        return new Node(normalize(path));
    }

    private static String normalize(String path) {
        if (path == null)
            return "";
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.joining("/"));
    }

    private static String join(String parent, String child) {
        String c = normalize(child);
        if (parent.isEmpty())
            return c;
        return c.isEmpty() ? parent : parent + "/" + c;
    }

    private synchronized void save() {
        JsonObject stored = new JsonObject();
        values.forEach(stored::add);
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, gson.toJson(stored), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private final class Node implements SettingsNode {
        private final String path;

        private Node(String path) {
            this.path = path;
        }

        @Override
        public String name() {
            int slash = path.lastIndexOf('/');
            return slash < 0 ? path : path.substring(slash + 1);
        }

        @Override
        public SettingsNode cd(String child) {
            return new Node(join(path, child));
        }

        @Override
        public <T> T get(Class<T> type) {
            JsonElement value;
            synchronized (HostSettings.this) {
                value = values.get(path);
            }
            if (value == null || value.isJsonNull())
                return null;
            return gson.fromJson(value, type);
        }

        @Override
        public void set(Object value) {
            JsonElement json = value == null ? JsonNull.INSTANCE : gson.toJsonTree(value);
            synchronized (HostSettings.this) {
                if (json.isJsonNull())
                    values.remove(path);
                else
                    values.put(path, json);
                save();
            }
        }

        @Override
        public void delete() {
            synchronized (HostSettings.this) {
                if (path.isEmpty())
                    values.clear();
                else {
                    values.remove(path);
                    values.subMap(path + "/", path + "/\uffff").clear();
                }
                save();
            }
        }

        @Override
        public List<SettingsNode> children() {
            TreeSet<String> names = new TreeSet<>();
            String prefix = path.isEmpty() ? "" : path + "/";
            synchronized (HostSettings.this) {
                for (String key : values.tailMap(prefix).keySet()) {
                    if (!key.startsWith(prefix))
                        break;
                    String rest = key.substring(prefix.length());
                    if (rest.isEmpty())
                        continue;
                    int slash = rest.indexOf('/');
                    names.add(slash < 0 ? rest : rest.substring(0, slash));
                }
            }
            List<SettingsNode> answer = new ArrayList<>();
            for (String name : names)
                answer.add(new Node(prefix + name));
            return answer;
        }

        @Override
        public <T> T withOptions(SettingsOptions options, Supplier<T> action) {
            return action.get();
        }
    }
}

// Stand-in for the absent platform host: the platform as one plugin sees it.
package net.elsaza.live.host;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

import net.elsaza.live.BayeuxChannel;
import net.elsaza.live.BayeuxQuery;
import net.elsaza.live.BayeuxQueryListener;
import net.elsaza.live.EntityContext;
import net.elsaza.live.EntityListener;
import net.elsaza.live.EventLobby;
import net.elsaza.live.ExtensionType;
import net.elsaza.live.HtmlTag;
import net.elsaza.live.IndexDef;
import net.elsaza.live.Live;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.MainStorageProvider;
import net.elsaza.live.PermissionDetails;
import net.elsaza.live.PrefixedLive;
import net.elsaza.live.Query;
import net.elsaza.live.QueryRequest;
import net.elsaza.live.QueryResponse;
import net.elsaza.live.SettingsRoot;
import net.elsaza.live.StatementContext;
import net.elsaza.live.StorageOptions;
import net.elsaza.live.StorageProvider;
import net.elsaza.live.WidgetQueryHandler;
import net.elsaza.live.util.SafeCloseable;
import net.elsaza.pipes.Property;
import net.elsaza.pipes.time.Clock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Live a plugin gets in start(live): its services are served under /rest/&lt;plugin&gt;/, its
 * settings home is its own node and its data directory a folder of its own; everything else is
 * the host's, shared by all plugins.
 */
public class PluginLive implements Live {
    private static final Logger LOGGER = LoggerFactory.getLogger(PluginLive.class);

    /**
     * The marker of an encoded password. It claims no secrecy: the encoding is plain Base64.
     */
    public static final String ENCODED_PREFIX = "enc:";

    private final LiveHost host;
    private final String plugin;
    private final ClassLoader classLoader;
    private final SettingsRoot settings;

    private final Engine engine = new PluginEngine();
    private final Queries queries = new PluginQueries();
    private final Web web = new PluginWeb();
    private final System system = new PluginSystem();
    private final Auth auth = new PluginAuth();
    private final Data data = new PluginData();
    private final Index index = new PluginIndex();
    private final Pipes pipes = new PluginPipes();
    private final Time time = () -> Clock.SYSTEM;

    public PluginLive(LiveHost host, String plugin, ClassLoader classLoader) {
        this.host = host;
        this.plugin = plugin;
        this.classLoader = classLoader;
        this.settings = host.settings().rootFor(plugin);
    }

    @Override
    public Engine engine() {
        return engine;
    }

    @Override
    public Queries queries() {
        return queries;
    }

    @Override
    public Web web() {
        return web;
    }

    @Override
    public System system() {
        return system;
    }

    @Override
    public Auth auth() {
        return auth;
    }

    @Override
    public Data data() {
        return data;
    }

    @Override
    public Index index() {
        return index;
    }

    @Override
    public Pipes pipes() {
        return pipes;
    }

    @Override
    public Time time() {
        return time;
    }

    @Override
    public SettingsRoot settings() {
        return settings;
    }

    @Override
    public PrefixedLive as(String qualifier) {
        return new PrefixedLive(this, qualifier);
    }

    @Override
    public void exportPackage(String packageName) {
        LOGGER.info("{}: exports {} (one class path: nothing to do)", plugin, packageName);
    }

    @Override
    public Action describeAction(String description, AutoCloseable closeable) {
        LOGGER.info("{}: {}", plugin, description);
        if (closeable == null)
            return () -> {
            };
        return host.closeAtShutdown(closeable);
    }

    @Override
    public String toString() {
        return "PluginLive(" + plugin + ")";
    }

    private final class PluginEngine implements Engine {
        @Override
        public StatementContext newStatementContext() {
            return host.queries().newContext();
        }

        @Override
        public Action runQueries(Query... queries) {
            return host.queries().run(queries);
        }

        @Override
        public List<QueryResponse> registerBayeuxQueries(String host, QueryRequest... queries) {
            return registerBayeuxQueries(host, null, queries);
        }

        @Override
        public List<QueryResponse> registerBayeuxQueries(String hostName, Function<BayeuxChannel, BayeuxQueryListener> listeners,
                                                         QueryRequest... requests) {
            List<QueryResponse> answer = new ArrayList<>();
            for (QueryRequest request : requests) {
                Query query = request.makeAtom().fixDescription(hostName).query();
                answer.add(host.bayeux().register(query, listeners));
            }
            return answer;
        }

        @Override
        public MainStorageProvider getMainStorage() {
            return host.storage();
        }

        @Override
        public EventLobby getEventLobby() {
            return host.storage();
        }

        @Override
        public Action addStorageProvider(String qualifier, StorageProvider provider, StorageOptions options) {
            return host.storage().addProvider(qualifier, provider, options);
        }

        @Override
        public Action addExtensionType(ExtensionType<?> type) {
            return host.addExtensionType(type);
        }
    }

    private final class PluginQueries implements Queries {
        @Override
        public StatementContext newContext() {
            return host.queries().newContext();
        }

        @Override
        public Action run(Query... queries) {
            return host.queries().run(queries);
        }

        @Override
        public List<QueryResponse> registerBayeuxQuery(BayeuxQuery query) {
            List<QueryResponse> answer = new ArrayList<>();
            for (Query q : query.getQueries())
                answer.add(host.bayeux().register(q, null));
            return answer;
        }
    }

    private final class PluginWeb implements Web {
        @Override
        public void addContent(String path, URL content) {
            host.web().addContent(plugin, path, content);
        }

        @Override
        public String resolveContent(String path) {
            return host.web().resolveContent(plugin, path);
        }

        @Override
        public void addTag(HtmlTag.Position position, HtmlTag tag) {
            LOGGER.info("{}: tag at {}: {} (the stand-in has no pages)", plugin, position, tag);
        }

        @Override
        public Action addService(String path, Object resource) {
            return host.web().addService(plugin, path, resource);
        }

        @Override
        public Action addWidgetQueryHandler(String type, WidgetQueryHandler handler) {
            return host.web().addWidgetQueryHandler(type, handler);
        }
    }

    private final class PluginSystem implements System {
        @Override
        public ClassLoader classloader() {
            return classLoader;
        }

        @Override
        public Path getDataDirectory() {
            Path dir = host.dataDirectory().resolve(plugin);
            try {
                Files.createDirectories(dir);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            return dir;
        }

        @Override
        public <T> Action registerPluginService(Class<T> type, T service) {
            return host.registerPluginService(type, service);
        }

        @Override
        public <T> T getPluginService(Class<T> type) {
            return host.getPluginService(type);
        }

        @Override
        public ScheduledExecutorService requestScheduledExecutor(int threads, String name) {
            return host.scheduledExecutor(threads, plugin + "-" + name);
        }

        @Override
        public ExecutorService requestUnsafeExecutor(String name) {
            return host.unsafeExecutor(plugin + "-" + name);
        }

        @Override
        public Action addJdbcDriver(Driver driver) throws SQLException {
            DriverManager.registerDriver(driver);
            return () -> {
                try {
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException e) {
                    LOGGER.warn("Deregistering {}", driver, e);
                }
            };
        }

        @Override
        public boolean isEncodedPassword(String password) {
            return password != null && password.startsWith(ENCODED_PREFIX);
        }

        @Override
        public String encodePassword(String password) {
            if (password == null || isEncodedPassword(password))
                return password;
            return ENCODED_PREFIX + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String decodePassword(String password) {
            if (!isEncodedPassword(password))
                return password;
            return new String(Base64.getDecoder().decode(password.substring(ENCODED_PREFIX.length())), StandardCharsets.UTF_8);
        }
    }

    private final class PluginAuth implements Auth {
        @Override
        public LoggedUser getLoggedUser() {
            return host.loggedUser();
        }

        @Override
        public Action addPermission(PermissionDetails permission) {
            return host.addPermission(permission);
        }
    }

    private final class PluginData implements Data {
        @Override
        public EntityContext getContext() {
            return host.entities().context();
        }

        @Override
        public Action addEntityPostListener(Class<?> type, EntityListener listener) {
            SafeCloseable closeable = host.entities().listener().addPostListener(type, listener);
            return closeable::close;
        }
    }

    private final class PluginIndex implements Index {
        @Override
        public Action registerIndex(IndexDef index) {
            return host.storage().registerIndex(index);
        }
    }

    private final class PluginPipes implements Pipes {
        private final Context context = Property::parse;
        private final Compiler compiler = () -> context;

        @Override
        public Compiler compiler() {
            return compiler;
        }

        @Override
        public Action addInstanceModule(Object module) {
            return host.addPipesModule(module);
        }
    }
}

// Stand-in for the absent platform host: starts the entity stack, Jetty with CometD, the plugins and the extension instances of its config.
package net.elsaza.live.host;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.servlet.DispatcherType;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ExtensionConfig;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.ExtensionType;
import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.LivePlugin;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.PermissionDetails;
import net.elsaza.live.UserDef;
import net.elsaza.live.ValidationBuilder;
import net.elsaza.live.plugins.healthcheck.StubHealthcheckMonitorService;
import net.elsaza.live.plugins.healthcheck.api.HealthcheckConfig;
import net.elsaza.live.plugins.healthcheck.api.HealthcheckMonitorService;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.server.CometDServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host: {@code LiveHost <config.json>} starts it and blocks; {@link #start(HostConfig)} starts
 * one in process (port 0 picks a free port, see {@link #baseUrl()}) and {@link #stop()} stops it.
 * <p>
 * Start order: schema migration and entity stack, config users stored as model.User rows, Jetty
 * (Basic auth, /rest, /cometd), each plugin's start(live) in config order, then each extension
 * instance of the config (parseConfig, validate, register).
 */
public class LiveHost {
    private static final Logger LOGGER = LoggerFactory.getLogger(LiveHost.class);
    // Jersey and Hibernate log through java.util.logging: only their warnings and errors are kept
    private static final java.util.logging.Logger JERSEY_LOG = java.util.logging.Logger.getLogger("org.glassfish.jersey");
    private static final java.util.logging.Logger HIBERNATE_LOG = java.util.logging.Logger.getLogger("org.hibernate");

    static {
        JERSEY_LOG.setLevel(java.util.logging.Level.SEVERE);
        HIBERNATE_LOG.setLevel(java.util.logging.Level.WARNING);
    }

    private final HostConfig config;
    private final Path dataDirectory;
    private final HostEntities entities;
    private final HostSettings settings;
    private final HostStorage storage = new HostStorage();
    private final HostQueries queries = new HostQueries(storage);
    private final HostBayeux bayeux = new HostBayeux(queries);
    private final HostWeb web;
    private final Map<String, PluginLive> plugins = new LinkedHashMap<>();
    private final Map<String, ExtensionType<?>> extensionTypes = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> pluginServices = new ConcurrentHashMap<>();
    private final List<PermissionDetails> permissions = new CopyOnWriteArrayList<>();
    private final List<Object> pipesModules = new CopyOnWriteArrayList<>();
    private final List<ExecutorService> executors = new CopyOnWriteArrayList<>();
    private final Deque<AutoCloseable> closeables = new ArrayDeque<>();
    private final Map<String, ElementHandle> extensions = new LinkedHashMap<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final LoggedUser loggedUser = new HostLoggedUser();
    private Server server;
    private int port;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            java.lang.System.err.println("Usage: LiveHost <config.json>");
            java.lang.System.exit(2);
        }
        LiveHost host = start(HostConfig.read(Path.of(args[0])));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop, "live-host-shutdown"));
        LOGGER.info("Live host stand-in listening on {}", host.baseUrl());
        host.await();
    }

    /**
     * Starts a host from the config; stop it with {@link #stop()}.
     */
    public static LiveHost start(HostConfig config) throws Exception {
        LiveHost host = new LiveHost(config);
        try {
            host.startAll();
        } catch (Throwable e) {
            host.stop();
            throw e;
        }
        return host;
    }

    private LiveHost(HostConfig config) throws Exception {
        this.config = config;
        this.dataDirectory = Path.of(config.dataDirectory != null ? config.dataDirectory : "target/live-data").toAbsolutePath();
        Files.createDirectories(dataDirectory);
        this.settings = new HostSettings(dataDirectory.resolve("settings.json"));
        this.entities = new HostEntities(config.database);
        this.web = new HostWeb((host, requests) -> plugin(null).engine().registerBayeuxQueries(host, requests),
                new TransactionFeature(entities.transactionManager()));
    }

    private void startAll() throws Exception {
        entities.storeUsers(config.users);
        startJetty();
        try (RequestUser.Scope ignored = RequestUser.bind(null)) {
            if (config.healthcheck != null)
                startHealthcheck();
            for (HostConfig.PluginConfig plugin : config.plugins)
                startPlugin(plugin);
            for (HostConfig.ExtensionInstance extension : config.extensions)
                registerExtension(extension.type, extension.name, extension.config);
        }
        LOGGER.info("Live host started on port {} with plugins {} and extensions {}", port, plugins.keySet(), extensions.keySet());
    }

    private void startJetty() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(config.port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new BasicAuthFilter(config)), "/*", EnumSet.of(DispatcherType.REQUEST));
        WebSocketServerContainerInitializer.configure(context, null);

        ServletHolder cometd = new ServletHolder("cometd", CometDServlet.class);
        cometd.setInitParameter("transports",
                "org.cometd.websocket.server.WebSocketTransport,org.cometd.server.transport.AsyncJSONTransport");
        cometd.setInitParameter("ws.cometdURLMapping", "/cometd/*");
        cometd.setInitParameter("timeout", "20000");
        cometd.setInitOrder(1);
        context.addServlet(cometd, "/cometd/*");

        ServletHolder rest = new ServletHolder("rest", web.restServlet());
        rest.setInitOrder(2);
        context.addServlet(rest, "/rest/*");
        context.addServlet(new ServletHolder("root", web.rootServlet()), "/");

        server.setHandler(context);
        server.setStopAtShutdown(false);
        server.start();
        port = connector.getLocalPort();

        BayeuxServer bayeuxServer = (BayeuxServer) context.getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
        if (bayeuxServer == null)
            throw new IllegalStateException("CometD did not start");
        bayeux.start(bayeuxServer);
    }

    private void startHealthcheck() {
        HealthcheckConfig healthcheckConfig = LiveJson.fromJson(config.healthcheck, HealthcheckConfig.class);
        StubHealthcheckMonitorService service = new StubHealthcheckMonitorService(healthcheckConfig, dataDirectory.resolve("mails"));
        registerPluginService(HealthcheckMonitorService.class, service);
        closeAtShutdown(service);
        LOGGER.info("Healthcheck stand-in registered with {}", healthcheckConfig);
    }

    private void startPlugin(HostConfig.PluginConfig config) throws Exception {
        if (config.name == null || config.main == null)
            throw new IllegalArgumentException("A plugin needs a name and a main class");
        if (plugins.containsKey(config.name))
            throw new IllegalArgumentException("Plugin " + config.name + " is listed twice");
        ClassLoader loader = LiveHost.class.getClassLoader();
        LivePlugin plugin = (LivePlugin) Class.forName(config.main, true, loader).getDeclaredConstructor().newInstance();
        PluginLive live = new PluginLive(this, config.name, loader);
        plugins.put(config.name, live);
        LOGGER.info("Starting plugin {} ({})", config.name, config.main);
        plugin.start(live);
    }

    /**
     * Registers an instance of an extension type added by a plugin, as the config's extensions
     * are: the config is parsed by the type, validated and registered under the qualifier
     * "type/name". It is closed when the host stops.
     */
    private void registerExtension(String type, String name, JsonObject extensionConfig) throws Exception {
        ExtensionType<?> extensionType = extensionTypes.get(type);
        if (extensionType == null)
            throw new IllegalArgumentException("Unknown extension type " + type + "; known: " + extensionTypes.keySet());
        ExtensionQualifier qualifier = new ExtensionQualifier(type, name);
        String json = extensionConfig != null ? extensionConfig.toString() : "{}";
        LOGGER.info("Registering extension {}", qualifier);
        ElementHandle handle = register(extensionType, qualifier, json);
        synchronized (extensions) {
            extensions.put(qualifier.fullQualifier(), handle);
        }
    }

    private static <C extends ExtensionConfig> ElementHandle register(ExtensionType<C> type, ExtensionQualifier qualifier,
                                                                       String json) throws Exception {
        C parsed = type.parseConfig(json);
        ValidationBuilder validation = parsed.validate();
        if (!validation.valid())
            throw new IllegalArgumentException("Invalid config for " + qualifier + ": " + validation.toStatus());
        return type.register(qualifier, parsed);
    }

    /**
     * Parses and tests a config with the extension type, without registering it.
     */
    public net.elsaza.live.ElementState testExtension(String type, String name, JsonObject extensionConfig) throws Exception {
        ExtensionType<?> extensionType = extensionTypes.get(type);
        if (extensionType == null)
            throw new IllegalArgumentException("Unknown extension type " + type);
        return test(extensionType, new ExtensionQualifier(type, name), extensionConfig != null ? extensionConfig.toString() : "{}");
    }

    private static <C extends ExtensionConfig> net.elsaza.live.ElementState test(ExtensionType<C> type, ExtensionQualifier qualifier,
                                                                                 String json) throws Exception {
        return type.test(qualifier, type.parseConfig(json));
    }

    /**
     * Waits until the host is stopped.
     */
    public void await() throws InterruptedException {
        stopped.await();
    }

    /**
     * Stops the extensions, the queries, Jetty, what the plugins described, and the entity stack.
     * Stopping again does nothing.
     */
    public synchronized void stop() {
        if (stopped.getCount() == 0)
            return;
        LOGGER.info("Stopping the live host");
        List<ElementHandle> handles;
        synchronized (extensions) {
            handles = new ArrayList<>(extensions.values());
            extensions.clear();
        }
        java.util.Collections.reverse(handles);
        for (ElementHandle handle : handles)
            quietly(handle::close, "closing an extension");
        quietly(queries::shutdown, "stopping queries");
        quietly(bayeux::stop, "stopping CometD publication");
        if (server != null)
            quietly(server::stop, "stopping Jetty");
        quietly(web::destroy, "stopping REST services");
        synchronized (closeables) {
            while (!closeables.isEmpty()) {
                AutoCloseable closeable = closeables.pop();
                quietly(closeable::close, "closing " + closeable);
            }
        }
        for (ExecutorService executor : executors)
            executor.shutdownNow();
        if (entities != null)
            quietly(entities::close, "closing the entity stack");
        stopped.countDown();
    }

    private interface Step {
        void run() throws Exception;
    }

    private static void quietly(Step step, String what) {
        try {
            step.run();
        } catch (Throwable e) {
            LOGGER.warn("Failed {}", what, e);
        }
    }

    // what tests and the plugins' lives reach

    public String baseUrl() {
        return "http://localhost:" + port;
    }

    public HostConfig config() {
        return config;
    }

    /**
     * The live of a started plugin; for null, a live of the host's own (named "host").
     */
    public PluginLive plugin(String name) {
        if (name == null)
            return hostLive();
        PluginLive live = plugins.get(name);
        if (live == null)
            throw new IllegalArgumentException("No plugin " + name + "; started: " + plugins.keySet());
        return live;
    }

    private PluginLive hostLive;

    private synchronized PluginLive hostLive() {
        if (hostLive == null)
            hostLive = new PluginLive(this, "host", LiveHost.class.getClassLoader());
        return hostLive;
    }

    public Path dataDirectory() {
        return dataDirectory;
    }

    public HostEntities entities() {
        return entities;
    }

    public HostSettings settings() {
        return settings;
    }

    public HostStorage storage() {
        return storage;
    }

    public HostQueries queries() {
        return queries;
    }

    public HostBayeux bayeux() {
        return bayeux;
    }

    public HostWeb web() {
        return web;
    }

    public LoggedUser loggedUser() {
        return loggedUser;
    }

    public List<Object> pipesModules() {
        return java.util.Collections.unmodifiableList(pipesModules);
    }

    Live.Action addExtensionType(ExtensionType<?> type) {
        if (extensionTypes.putIfAbsent(type.typename(), type) != null)
            throw new IllegalStateException("Extension type " + type.typename() + " is already added");
        LOGGER.info("Extension type {} added", type.typename());
        return () -> extensionTypes.remove(type.typename(), type);
    }

    <T> Live.Action registerPluginService(Class<T> type, T service) {
        pluginServices.put(type, service);
        return () -> pluginServices.remove(type, service);
    }

    <T> T getPluginService(Class<T> type) {
        return type.cast(pluginServices.get(type));
    }

    Live.Action addPermission(PermissionDetails permission) {
        permissions.add(permission);
        return () -> permissions.remove(permission);
    }

    Live.Action addPipesModule(Object module) {
        pipesModules.add(module);
        return () -> pipesModules.remove(module);
    }

    ScheduledExecutorService scheduledExecutor(int threads, String name) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(Math.max(1, threads), HostThreads.daemon(name));
        executor.setRemoveOnCancelPolicy(true);
        executors.add(executor);
        return executor;
    }

    ExecutorService unsafeExecutor(String name) {
        ExecutorService executor = Executors.newCachedThreadPool(HostThreads.daemon(name));
        executors.add(executor);
        return executor;
    }

    /**
     * Closes the closeable at shutdown, or earlier when the answer is closed; at most once.
     */
    Live.Action closeAtShutdown(AutoCloseable closeable) {
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        AutoCloseable once = new AutoCloseable() {
            @Override
            public void close() throws Exception {
                if (done.compareAndSet(false, true))
                    closeable.close();
            }

            @Override
            public String toString() {
                return String.valueOf(closeable);
            }
        };
        synchronized (closeables) {
            closeables.push(once);
        }
        return () -> {
            synchronized (closeables) {
                closeables.remove(once);
            }
            try {
                once.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    private final class HostLoggedUser implements LoggedUser {
        @Override
        public UserDef getUser() {
            RequestUser user = RequestUser.current();
            return user != null ? entities.user(user.username()) : null;
        }

        @Override
        public String getTimeZone() {
            RequestUser user = RequestUser.current();
            return user != null ? user.timeZone() : null;
        }

        @Override
        public boolean hasAnyOf(String... authorities) {
            RequestUser user = RequestUser.current();
            return user != null && user.hasAnyOf(authorities);
        }
    }
}

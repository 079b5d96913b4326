package net.elsaza.live;

import java.net.URL;
import java.nio.file.Path;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.elsaza.live.util.SafeCloseable;

/**
 * The platform as seen by one element (an extension instance): every call goes to the wrapped
 * live, descriptions are prefixed with the qualifier, and every action started through it
 * (services, storage providers, listeners, described closeables...) is remembered, so that
 * {@link #close()} stops them all, last started first. The host makes one with
 * {@code new PrefixedLive(this, qualifier)} in {@link Live#as(String)}.
 * <p>
 * Each action is closed at most once, whether through the action returned to the caller,
 * through {@link #close()} or by the wrapped live at shutdown. Actions started after close are
 * closed at once. Executors are the wrapped live's and are not shut down here.
 */
public class PrefixedLive implements Live, SafeCloseable {
    private final Live live;
    private final String qualifier;
    private final List<Tracked> started = new ArrayList<>();
    private boolean closed;

    private final Engine engine;
    private final Queries queries;
    private final Web web;
    private final System system;
    private final Auth auth;
    private final Data data;
    private final Index index;
    private final Pipes pipes;

    public PrefixedLive(Live live, String qualifier) {
        if (live == null)
            throw new IllegalArgumentException("must have live");
        if (qualifier == null || qualifier.isEmpty())
            throw new IllegalArgumentException("must have qualifier");
        this.live = live;
        this.qualifier = qualifier;
        this.engine = new PrefixedEngine();
        this.queries = new PrefixedQueries();
        this.web = new PrefixedWeb();
        this.system = new PrefixedSystem();
        this.auth = new PrefixedAuth();
        this.data = new PrefixedData();
        this.index = new PrefixedIndex();
        this.pipes = new PrefixedPipes();
    }

    public String qualifier() {
        return qualifier;
    }

    /**
     * The wrapped live.
     */
    public Live unprefixed() {
        return live;
    }

    /**
     * The actions started through this live and still open, first started first.
     */
    public List<Action> openActions() {
        synchronized (started) {
            return Collections.unmodifiableList(new ArrayList<>(started));
        }
    }

    public boolean isClosed() {
        synchronized (started) {
            return closed;
        }
    }

    /**
     * Closes every open action, last started first; the first failure is thrown after all were
     * tried. Closing again does nothing.
     */
    @Override
    public void close() {
        List<Tracked> toClose;
        synchronized (started) {
            closed = true;
            toClose = new ArrayList<>(started);
        }
        Collections.reverse(toClose);
        SafeCloseable.closeMany(toClose);
    }

    private Action track(AutoCloseable closeable) {
        Tracked tracked = new Tracked(closeable);
        boolean closeNow;
        synchronized (started) {
            closeNow = closed;
            if (!closeNow)
                started.add(tracked);
        }
        if (closeNow)
            tracked.close();
        return tracked;
    }

    /**
     * Closes its target the first time it is closed, and does nothing after.
     */
    private static class Once implements Action {
        private final AutoCloseable target;
        private final AtomicBoolean done = new AtomicBoolean();

        private Once(AutoCloseable target) {
            this.target = target;
        }

        void closing() {
        }

        @Override
        public void close() {
            if (!done.compareAndSet(false, true))
                return;
            closing();
            if (target == null)
                return;
            try {
                target.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String toString() {
            return String.valueOf(target);
        }
    }

    private final class Tracked extends Once {
        private Tracked(AutoCloseable target) {
            super(target);
        }

        @Override
        void closing() {
            synchronized (started) {
                started.remove(this);
            }
        }

        @Override
        public String toString() {
            return qualifier + ": " + super.toString();
        }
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
        return live.time();
    }

    @Override
    public SettingsRoot settings() {
        return live.settings();
    }

    /**
     * A live for a part of this element: its actions are closed with it and with this one.
     */
    @Override
    public PrefixedLive as(String qualifier) {
        return new PrefixedLive(this, qualifier);
    }

    @Override
    public void exportPackage(String packageName) {
        live.exportPackage(packageName);
    }

    /**
     * Describes the action under the qualifier; the closeable, when given, is closed by
     * {@link #close()}, by closing the answer or at shutdown, whichever comes first.
     */
    @Override
    public Action describeAction(String description, AutoCloseable closeable) {
        if (closeable == null)
            return live.describeAction(qualifier + ": " + description, null);
        Once once = new Once(closeable);
        Action described = live.describeAction(qualifier + ": " + description, once);
        return track(() -> {
            try {
                if (described != null)
                    described.close();
            } finally {
                once.close();
            }
        });
    }

    @Override
    public String toString() {
        return "PrefixedLive(" + qualifier + ")";
    }

    private final class PrefixedEngine implements Engine {
        @Override
        public StatementContext newStatementContext() {
            return live.engine().newStatementContext();
        }

        @Override
        public Action runQueries(Query... queries) throws Exception {
            return track(live.engine().runQueries(queries));
        }

        @Override
        public List<QueryResponse> registerBayeuxQueries(String host, QueryRequest... queries) throws Exception {
            return live.engine().registerBayeuxQueries(host, queries);
        }

        @Override
        public List<QueryResponse> registerBayeuxQueries(String host,
                                                         Function<BayeuxChannel, BayeuxQueryListener> listeners,
                                                         QueryRequest... queries) throws Exception {
            return live.engine().registerBayeuxQueries(host, listeners, queries);
        }

        @Override
        public MainStorageProvider getMainStorage() {
            return live.engine().getMainStorage();
        }

        @Override
        public EventLobby getEventLobby() {
            return live.engine().getEventLobby();
        }

        @Override
        public Action addStorageProvider(String qualifier, StorageProvider provider, StorageOptions options) throws Exception {
            return track(live.engine().addStorageProvider(qualifier, provider, options));
        }

        @Override
        public Action addExtensionType(ExtensionType<?> type) throws Exception {
            return track(live.engine().addExtensionType(type));
        }
    }

    private final class PrefixedQueries implements Queries {
        @Override
        public StatementContext newContext() {
            return live.queries().newContext();
        }

        @Override
        public Action run(Query... queries) throws Exception {
            return track(live.queries().run(queries));
        }

        @Override
        public List<QueryResponse> registerBayeuxQuery(BayeuxQuery query) throws Exception {
            return live.queries().registerBayeuxQuery(query);
        }
    }

    private final class PrefixedWeb implements Web {
        @Override
        public void addContent(String path, URL content) throws Exception {
            live.web().addContent(path, content);
        }

        @Override
        public String resolveContent(String path) {
            return live.web().resolveContent(path);
        }

        @Override
        public void addTag(HtmlTag.Position position, HtmlTag tag) {
            live.web().addTag(position, tag);
        }

        @Override
        public Action addService(String path, Object resource) throws Exception {
            return track(live.web().addService(path, resource));
        }

        @Override
        public Action addWidgetQueryHandler(String type, WidgetQueryHandler handler) throws Exception {
            return track(live.web().addWidgetQueryHandler(type, handler));
        }
    }

    private final class PrefixedSystem implements System {
        @Override
        public ClassLoader classloader() {
            return live.system().classloader();
        }

        @Override
        public Path getDataDirectory() {
            return live.system().getDataDirectory();
        }

        @Override
        public <T> Action registerPluginService(Class<T> type, T service) {
            return track(live.system().registerPluginService(type, service));
        }

        @Override
        public <T> T getPluginService(Class<T> type) {
            return live.system().getPluginService(type);
        }

        @Override
        public ScheduledExecutorService requestScheduledExecutor(int threads, String name) {
            return live.system().requestScheduledExecutor(threads, name);
        }

        @Override
        public ExecutorService requestUnsafeExecutor(String name) {
            return live.system().requestUnsafeExecutor(name);
        }

        @Override
        public Action addJdbcDriver(Driver driver) throws Exception {
            return track(live.system().addJdbcDriver(driver));
        }

        @Override
        public boolean isEncodedPassword(String password) {
            return live.system().isEncodedPassword(password);
        }

        @Override
        public String encodePassword(String password) {
            return live.system().encodePassword(password);
        }

        @Override
        public String decodePassword(String password) {
            return live.system().decodePassword(password);
        }
    }

    private final class PrefixedAuth implements Auth {
        @Override
        public LoggedUser getLoggedUser() {
            return live.auth().getLoggedUser();
        }

        @Override
        public Action addPermission(PermissionDetails permission) {
            return track(live.auth().addPermission(permission));
        }
    }

    private final class PrefixedData implements Data {
        @Override
        public EntityContext getContext() {
            return live.data().getContext();
        }

        @Override
        public Action addEntityPostListener(Class<?> type, EntityListener listener) {
            return track(live.data().addEntityPostListener(type, listener));
        }
    }

    private final class PrefixedIndex implements Index {
        @Override
        public Action registerIndex(IndexDef index) {
            return track(live.index().registerIndex(index));
        }
    }

    private final class PrefixedPipes implements Pipes {
        @Override
        public Compiler compiler() {
            return live.pipes().compiler();
        }

        @Override
        public Action addInstanceModule(Object module) {
            return track(live.pipes().addInstanceModule(module));
        }
    }
}

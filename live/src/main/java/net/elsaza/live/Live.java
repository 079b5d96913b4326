package net.elsaza.live;

import java.net.URL;
import java.nio.file.Path;
import java.sql.Driver;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

import net.elsaza.live.util.SafeCloseable;
import net.elsaza.pipes.Property;
import net.elsaza.pipes.time.Clock;

/**
 * What the platform gives each plugin in {@code LivePlugin.start(Live)}.
 */
public interface Live {
    /**
     * Something started on the platform; closing it stops it.
     */
    interface Action extends SafeCloseable {
    }

    interface Engine {
        StatementContext newStatementContext();

        Action runQueries(Query... queries) throws Exception;

        /**
         * Publishes each query on a new CometD channel of its own.
         */
        List<QueryResponse> registerBayeuxQueries(String host, QueryRequest... queries) throws Exception;

        /**
         * As above, with the listener made for each channel by the given function.
         */
        List<QueryResponse> registerBayeuxQueries(String host, Function<BayeuxChannel, BayeuxQueryListener> listeners,
                                                  QueryRequest... queries) throws Exception;

        MainStorageProvider getMainStorage();

        EventLobby getEventLobby();

        Action addStorageProvider(String qualifier, StorageProvider provider, StorageOptions options) throws Exception;

        Action addExtensionType(ExtensionType<?> type) throws Exception;
    }

    interface Queries {
        StatementContext newContext();

        Action run(Query... queries) throws Exception;

        /**
         * Publishes each query of the given ones on a channel of its own; the responses come in their order.
         */
        List<QueryResponse> registerBayeuxQuery(BayeuxQuery query) throws Exception;
    }

    interface Web {
        void addContent(String path, URL content) throws Exception;

        String resolveContent(String path);

        void addTag(HtmlTag.Position position, HtmlTag tag);

        /**
         * Serves a JAX-RS resource under /rest/&lt;plugin&gt;/&lt;path&gt;.
         */
        Action addService(String path, Object resource) throws Exception;

        Action addWidgetQueryHandler(String type, WidgetQueryHandler handler) throws Exception;
    }

    interface System {
        ClassLoader classloader();

        Path getDataDirectory();

        <T> Action registerPluginService(Class<T> type, T service);

        <T> T getPluginService(Class<T> type);

        ScheduledExecutorService requestScheduledExecutor(int threads, String name);

        ExecutorService requestUnsafeExecutor(String name);

        Action addJdbcDriver(Driver driver) throws Exception;

        boolean isEncodedPassword(String password);

        String encodePassword(String password);

        String decodePassword(String password);
    }

    interface Auth {
        LoggedUser getLoggedUser();

        Action addPermission(PermissionDetails permission);
    }

    interface Data {
        EntityContext getContext();

        Action addEntityPostListener(Class<?> type, EntityListener listener);
    }

    interface Index {
        Action registerIndex(IndexDef index);
    }

    interface Pipes {
        interface Context {
            Property property(String name);
        }

        interface Compiler {
            Context getContext();
        }

        Compiler compiler();

        Action addInstanceModule(Object module);
    }

    interface Time {
        Clock clock();
    }

    Engine engine();

    Queries queries();

    Web web();

    System system();

    Auth auth();

    Data data();

    Index index();

    Pipes pipes();

    Time time();

    SettingsRoot settings();

    /**
     * The platform as one element sees it: its actions are described under the given qualifier
     * and closed together (see {@link PrefixedLive}).
     */
    PrefixedLive as(String qualifier);

    /**
     * Lets the plugins loaded after this one use the classes of the given package of this plugin.
     */
    void exportPackage(String packageName);

    /**
     * Logs what a plugin did; the closeable, when given, is closed at shutdown. Closing the answer
     * closes it earlier.
     */
    Action describeAction(String description, AutoCloseable closeable);
}

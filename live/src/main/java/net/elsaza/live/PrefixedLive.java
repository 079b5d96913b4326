package net.elsaza.live;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.elsaza.live.util.SafeCloseable;

/**
 * The platform as seen by one element (an extension instance): descriptions are prefixed with the
 * qualifier, and the actions started through it (services, storage providers, described
 * closeables) are remembered, so that {@link #close()} stops them all, last started first. The
 * host makes one with {@code new PrefixedLive(this, qualifier)} in {@link Live#as(String)}.
 */
public class PrefixedLive implements SafeCloseable {
    private final Live live;
    private final String qualifier;
    private final List<Live.Action> started = new ArrayList<>();
    private final Engine engine = new Engine();
    private final Web web = new Web();

    public PrefixedLive(Live live, String qualifier) {
        this.live = live;
        this.qualifier = qualifier;
    }

    public Live.System system() {
        return live.system();
    }

    public Engine engine() {
        return engine;
    }

    public Web web() {
        return web;
    }

    /**
     * Describes the action under the qualifier; the closeable, when given, is closed by
     * {@link #close()}, by closing the answer or at shutdown, whichever comes first.
     */
    public Live.Action describeAction(String description, AutoCloseable closeable) {
        return track(live.describeAction(qualifier + ": " + description, closeable));
    }

    /**
     * Closes every open action, last started first; the first failure is thrown after all were
     * tried. Closing again does nothing.
     */
    @Override
    public void close() {
        List<Live.Action> toClose;
        synchronized (started) {
            toClose = new ArrayList<>(started);
            started.clear();
        }
        Collections.reverse(toClose);
        SafeCloseable.closeMany(toClose);
    }

    private Live.Action track(Live.Action action) {
        synchronized (started) {
            started.add(action);
        }
        return action;
    }

    public final class Engine {
        public MainStorageProvider getMainStorage() {
            return live.engine().getMainStorage();
        }

        public Live.Action addStorageProvider(String qualifier, StorageProvider provider, StorageOptions options) throws Exception {
            return track(live.engine().addStorageProvider(qualifier, provider, options));
        }
    }

    public final class Web {
        public Live.Action addService(String path, Object resource) throws Exception {
            return track(live.web().addService(path, resource));
        }
    }
}

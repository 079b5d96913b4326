package net.elsaza.live;

/**
 * Starts an element through a {@link PrefixedLive} of its own, so that nothing it started is
 * left behind: when the factory fails, what it had started is closed before the error goes on,
 * and the handle returned closes the prefixed live too.
 */
public final class SafeElement {
    @FunctionalInterface
    public interface Factory {
        ElementHandle create(PrefixedLive live, ExtensionQualifier qualifier) throws Exception;
    }

    private SafeElement() {
    }

    /**
     * Calls the factory with {@code live.as(qualifier.fullQualifier())}. A handle that is an
     * {@link ElementHandle.Default} over that live is returned as is; any other is wrapped so that
     * closing it also closes the prefixed live.
     */
    public static ElementHandle create(Live live, ExtensionQualifier qualifier, Factory factory) throws Exception {
        PrefixedLive prefixed = live.as(qualifier.fullQualifier());
        ElementHandle handle;
        try {
            handle = factory.create(prefixed, qualifier);
            if (handle == null)
                throw new IllegalStateException("No handle made for " + qualifier);
        } catch (Throwable e) {
            try {
                prefixed.close();
            } catch (Throwable closing) {
                e.addSuppressed(closing);
            }
            throw e;
        }

        if (handle instanceof ElementHandle.Default && ((ElementHandle.Default) handle).live() == prefixed)
            return handle;
        return new Wrapped(handle, prefixed);
    }

    private static final class Wrapped extends ElementHandle {
        private final ElementHandle handle;
        private final PrefixedLive live;

        private Wrapped(ElementHandle handle, PrefixedLive live) {
            this.handle = handle;
            this.live = live;
        }

        @Override
        public ElementState status() {
            return handle.status();
        }

        @Override
        public void refresh() {
            handle.refresh();
        }

        @Override
        public void close() {
            try {
                handle.close();
            } finally {
                live.close();
            }
        }
    }
}

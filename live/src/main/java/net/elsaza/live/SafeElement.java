package net.elsaza.live;

/**
 * Starts an element through a {@link PrefixedLive} of its own, so that nothing it started is
 * left behind when the factory fails: what it had started is closed before the error goes on.
 */
public final class SafeElement {
    @FunctionalInterface
    public interface Factory {
        ElementHandle create(PrefixedLive live, ExtensionQualifier qualifier) throws Exception;
    }

    private SafeElement() {
    }

    /**
     * Calls the factory with {@code live.as(qualifier.fullQualifier())}; the handle it makes
     * (an {@link ElementHandle.Default} over that live) closes the prefixed live.
     */
    public static ElementHandle create(Live live, ExtensionQualifier qualifier, Factory factory) throws Exception {
        PrefixedLive prefixed = live.as(qualifier.fullQualifier());
        try {
            return factory.create(prefixed, qualifier);
        } catch (Throwable e) {
            try {
                prefixed.close();
            } catch (Throwable closing) {
                e.addSuppressed(closing);
            }
            throw e;
        }
    }
}

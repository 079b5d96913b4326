package net.elsaza.live;

/**
 * Handle to a registered element. Subclasses must supply status(); refresh and close do nothing
 * unless overridden.
 */
public abstract class ElementHandle {
    /**
     * The handle of an element started through a {@link PrefixedLive}: closing it closes what
     * was started through that live (services, storage providers, described closeables...), last
     * started first.
     */
    public abstract static class Default extends ElementHandle {
        private final PrefixedLive live;

        public Default(PrefixedLive live) {
            this.live = live;
        }

        @Override
        public void close() {
            live.close();
        }
    }

    public void refresh() {
    }

    public void close() {
    }

    public abstract ElementState status();
}

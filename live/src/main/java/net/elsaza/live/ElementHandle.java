/*
 * Gives a running element a state to report plus close and refresh hooks, which do nothing unless
 * a subclass overrides them. Constant reports a fixed state, with INACTIVE and OK as shared
 * instances; Merged wraps another handle, passes close and refresh on to it and combines its own
 * state with the wrapped one's; Default ties closing to the PrefixedLive it was given and leaves
 * status to subclasses.
 */
package net.elsaza.live;

public abstract class ElementHandle {
    public static final Constant INACTIVE = new Constant(ElementState.INACTIVE);
    public static final Constant OK = new Constant(ElementState.OK);

    public static class Constant extends ElementHandle {
        private final ElementState status;

        public Constant(ElementState status) {
            this.status = status;
        }

        @Override
        public ElementState status() {
            return status;
        }
    }

    public static class Merged extends ElementHandle {
        private final ElementState status;
        private final ElementHandle other;

        public Merged(ElementState status, ElementHandle other) {
            this.status = status;
            this.other = other;
        }

        @Override
        public ElementState status() {
            // Recomputed on every call, so later changes in the wrapped handle's state show up
            // here without building a new handle.
            return status.merge(other.status());
        }

        @Override
        public void close() {
            other.close();
        }

        @Override
        public void refresh() {
            other.refresh();
        }
    }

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

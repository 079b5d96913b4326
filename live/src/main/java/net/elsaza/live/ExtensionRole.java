/*
 * Lists the roles an extension can fill, with asSet giving one role as a set and Builder
 * collecting each role whose flag is true.
 */
package net.elsaza.live;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What an extension does for the platform.
 */
public enum ExtensionRole {
    INPUT,
    NOTIFICATION,
    QUERY,
    STORAGE,
    UI,
    AUTH;

    /**
     * This role alone, as an unmodifiable set.
     */
    public Set<ExtensionRole> asSet() {
        return Collections.unmodifiableSet(EnumSet.of(this));
    }

    public static Builder start() {
        return new Builder();
    }

    public static class Builder {
        private final Set<ExtensionRole> set = new LinkedHashSet<>();

        public Builder define(boolean on, ExtensionRole value) {
            if (on)
                set.add(value);
            return this;
        }

        /**
         * Returns the builder's own modifiable set, not a copy, so later define calls still change
         * it.
         */
        public Set<ExtensionRole> ok() {
            return set;
        }
    }
}

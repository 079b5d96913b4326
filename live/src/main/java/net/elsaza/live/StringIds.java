package net.elsaza.live;

import java.util.UUID;

/**
 * Makes ids for things stored by plugins.
 */
public abstract class StringIds {
    /**
     * A new random id: 32 lowercase hex digits, safe in settings paths and URLs.
     */
    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

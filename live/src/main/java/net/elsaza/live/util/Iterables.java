package net.elsaza.live.util;

import java.util.Iterator;

public abstract class Iterables {
    /**
     * Joins the string values of the items with the separator; null items print as "null".
     */
    public static String join(String separator, Iterable<?> items) {
        StringBuilder builder = new StringBuilder();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            builder.append(it.next());
            if (it.hasNext())
                builder.append(separator);
        }
        return builder.toString();
    }
}

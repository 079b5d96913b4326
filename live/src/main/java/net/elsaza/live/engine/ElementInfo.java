/*
 * Immutable description of an element made of type, description, details and a url, compared and
 * hashed on all four. The first three pass through safe, which folds each to a single line of at
 * most 80 characters, while the url is kept as given. UNKNOWN is the shared value for an element
 * with nothing better to report.
 */
package net.elsaza.live.engine;

import java.util.ArrayList;
import java.util.Objects;

import net.elsaza.live.util.Iterables;

public class ElementInfo {
    public static final ElementInfo UNKNOWN =
            new ElementInfo("unknown", "unknown", null, null);

    private final String type;
    private final String description;
    private final String details;
    private final String url;

    public ElementInfo(String type, String description, String details, String url) {
        this.type = safe(type);
        this.description = safe(description);
        this.details = safe(details);
        this.url = url;
    }

    /**
     * Null stays null. Splits on newlines, skips empty pieces, trims the rest and joins them with
     * spaces; a result over 80 characters keeps its first 77 and gains "...", so a 100-character
     * line comes out exactly 80 long.
     */
    private static String safe(String s) {
        if (s == null)
            return null;

        ArrayList<String> lines = new ArrayList<>();
        for (String part : s.split("\n")) {
            if (part == null || part.isEmpty())
                continue;
            lines.add(part.trim());
        }
        String line = Iterables.join(" ", lines);
        if (line.length() > 80)
            line = line.substring(0, 80 - 3) + "...";
        return line;
    }

    public String type() {
        return type;
    }

    public String description() {
        return description;
    }

    public String details() {
        return details;
    }

    public String url() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ElementInfo)) return false;
        ElementInfo that = (ElementInfo) o;
        return Objects.equals(type, that.type) &&
                Objects.equals(description, that.description) &&
                Objects.equals(details, that.details) &&
                Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, description, details, url);
    }

    @Override
    public String toString() {
        // One field per line; a null field prints as the text null.
        return type + "\n" + description + "\n" + details + "\n" + url;
    }
}

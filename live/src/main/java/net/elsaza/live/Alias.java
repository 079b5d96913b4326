package net.elsaza.live;

/**
 * A join of an association path under an alias name.
 */
public class Alias {
    private final String path;
    private final String name;

    public Alias(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String path() {
        return path;
    }

    public String name() {
        return name;
    }
}

package net.elsaza.live;

/**
 * Names one instance of an extension type: the type name plus the instance's own qualifier.
 * The full qualifier is "type/qualifier" (just "type" when the qualifier is empty); the platform
 * uses it to name what the instance starts (its storage provider, its prefixed live), while the
 * plugin serves the instance's web services under the plain qualifier.
 */
public final class ExtensionQualifier {
    public static final char SEPARATOR = '/';

    private final String type;
    private final String qualifier;

    /**
     * A null qualifier counts as empty. Neither part may contain the separator.
     */
    public ExtensionQualifier(String type, String qualifier) {
        if (type == null || type.isEmpty())
            throw new IllegalArgumentException("must have type");
        if (type.indexOf(SEPARATOR) >= 0)
            throw new IllegalArgumentException("type must not contain '" + SEPARATOR + "': " + type);
        if (qualifier != null && qualifier.indexOf(SEPARATOR) >= 0)
            throw new IllegalArgumentException("qualifier must not contain '" + SEPARATOR + "': " + qualifier);
        this.type = type;
        this.qualifier = qualifier == null ? "" : qualifier;
    }

    public String qualifier() {
        return qualifier;
    }

    public String fullQualifier() {
        return qualifier.isEmpty() ? type : type + SEPARATOR + qualifier;
    }

    @Override
    public String toString() {
        return fullQualifier();
    }
}

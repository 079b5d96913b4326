/*
 * Reads the version string from the /VERSION classpath resource and gives it whole or cut to its
 * first two dot-separated parts. A missing resource or any error while reading gives
 * "version.error"; an empty resource gives an empty string.
 */
package net.elsaza.live.api;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Scanner;

public class Version {
    private final String value;
    private final String simple;

    public static Version current() {
        return load("/VERSION");
    }

    protected static Version load(String path) {
        return new Version(getVersion(path));
    }

    public String value() {
        return value.trim();
    }

    public String simple() {
        return simple.trim();
    }

    protected Version(String value) {
        assert value != null;
        this.value = value;
        this.simple = makeSimple(value);
    }

    private static String getVersion(String path) {
        try {
            try (InputStream stream = Version.class.getResourceAsStream(path)) {
                if (stream == null)
                    return "version.error";
                // The \A delimiter matches only at the start of input, so the single token is the
                // whole resource.
                Scanner s = new Scanner(new InputStreamReader(stream)).useDelimiter("\\A");
                return s.hasNext() ? s.next() : "";
            }
        } catch (Throwable ex) {
            return "version.error";
        }
    }

    /**
     * Drops everything from the first '-' and then from the second '.'; e.g. "1.2.3-beta" becomes
     * "1.2.3" and then "1.2", while "1.2" or "7" comes back unchanged.
     */
    private String makeSimple(String value) {
        int i = value.indexOf('-');
        if (i >= 0)
            value = value.substring(0, i);

        i = value.indexOf('.');
        if (i < 0)
            return value;

        i = value.indexOf('.', i + 1);
        if (i < 0)
            return value;

        return value.substring(0, i);
    }
}

// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes;

import java.util.Locale;

public class PipeException extends Exception {
    public PipeException(String format, Object... args) {
        super(args == null || args.length == 0 ? format : String.format(Locale.ROOT, format, args));
    }
}

// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes.util;

public final class Preconditions {
    private Preconditions() {
    }

    public static void checkArgument(boolean expression, String template, Object... args) {
        if (!expression)
            throw new IllegalArgumentException(format(template, args));
    }

    public static void checkState(boolean expression, String template, Object... args) {
        if (!expression)
            throw new IllegalStateException(format(template, args));
    }

    // Replaces each %s with the next argument; extra arguments are appended in brackets.
    static String format(String template, Object... args) {
        String text = String.valueOf(template);
        if (args == null || args.length == 0)
            return text;
        StringBuilder sb = new StringBuilder(text.length() + 16 * args.length);
        int start = 0;
        int i = 0;
        while (i < args.length) {
            int at = text.indexOf("%s", start);
            if (at < 0)
                break;
            sb.append(text, start, at).append(args[i++]);
            start = at + 2;
        }
        sb.append(text, start, text.length());
        if (i < args.length) {
            sb.append(" [").append(args[i++]);
            while (i < args.length)
                sb.append(", ").append(args[i++]);
            sb.append(']');
        }
        return sb.toString();
    }
}

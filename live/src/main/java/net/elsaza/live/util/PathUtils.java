/*
 * Static helpers for slash-separated path strings, with no shared state: level counts segments,
 * last takes the final one, fix trims and collapses slashes, parents lists prefixes, and join
 * builds one path from two by combining fixFirst, addSlash and fix.
 */
package net.elsaza.live.util;

import com.google.common.base.CharMatcher;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class PathUtils {

    private static final Pattern SLASHES = Pattern.compile("(?<!:)/+");

    /**
     * Counts non-empty segments, treating each run of slashes as one separator; e.g. "/a//b/"
     * gives 2, while "" and "///" give 0.
     */
    public static int level(String path) {
        int length = path.length();
        int i = 0;
        // Skip the first slashes
        while (i < length && path.charAt(i) == '/') i++;

        int count = 1;
        while (i < length) {
            if (path.charAt(i) == '/' && (i == 0 || path.charAt(i - 1) != '/'))
                count++;
            i++;
        }
        if (length == 0 || path.charAt(length - 1) == '/')
            count--;
        return count;
    }

    /**
     * Returns the final segment and ignores trailing slashes: "a/b/" gives "b", and a path without
     * slashes is returned whole.
     */
    public static String last(String path) {
        int end = path.length() - 1;
        // Skip the last slashes
        while (end >= 0 && path.charAt(end) == '/') end--;

        int start = end;
        // Find the last slash
        while (start >= 0 && path.charAt(start) != '/') start--;

        return path.substring(start + 1, end + 1);
    }

    public static String fix(String path) {
        path = CharMatcher.anyOf("/").trimFrom(path);
        path = SLASHES.matcher(path).replaceAll("/");
        return path;
    }

    /**
     * Returns the prefixes ending at each slash after the first character, longest first; "a/b/c"
     * gives ["a/b/", "a/"], and the whole path is left out when it ends in a slash.
     */
    public static List<String> parents(String path) {
        int index = 0;

        List<String> list = new ArrayList<>();
        while (index >= 0) {
            index = path.indexOf('/', index + 1);
            if (index >= 0 && index + 1 != path.length())
                list.add(path.substring(0, index + 1));
        }

        return Lists.reverse(list);
    }

    public static String fixFirst(String path) {
        boolean slashFirst = path.startsWith("/");
        return (slashFirst ? "/" : "") + fix(path);
    }

    public static String addSlash(String path) {
        if (path.endsWith("/")) return path;
        return path + "/";
    }

    public static String join(String left, String right) {
        return addSlash(fixFirst(left)) + fix(right);
    }
}

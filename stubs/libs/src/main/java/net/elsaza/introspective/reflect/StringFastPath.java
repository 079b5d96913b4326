// Stand-in for the maker's introspective library: only the members this project calls.
package net.elsaza.introspective.reflect;

// Estimates the heap bytes a String takes (the String object plus its backing array), assuming a
// 64-bit JVM with compressed oops and compact strings: Latin-1 text takes one byte a char, other text two.
public class StringFastPath {
    private static final int OBJECT_HEADER = 12;
    private static final int ARRAY_HEADER = 16;
    // value reference, hash int, coder byte, hashIsZero boolean
    private static final int STRING_FIELDS = 4 + 4 + 1 + 1;

    private final long stringSize = align(OBJECT_HEADER + STRING_FIELDS);

    public StringFastPath() {
    }

    public long size(String s) {
        int length = s.length();
        int bytesPerChar = 1;
        for (int i = 0; i < length; i++) {
            if (s.charAt(i) > 0xFF) {
                bytesPerChar = 2;
                break;
            }
        }
        return stringSize + align(ARRAY_HEADER + (long) length * bytesPerChar);
    }

    private static long align(long size) {
        return (size + 7) & ~7L;
    }
}

package net.elsaza.live.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathUtilsTest {
    @Test
    public void joinPutsOneSlashBetweenItsParts() {
        assertEquals("/a/b", PathUtils.join("/a/", "/b"));
        assertEquals("/b", PathUtils.join("/", "b"));
    }
}

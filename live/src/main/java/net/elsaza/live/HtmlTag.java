package net.elsaza.live;

/**
 * A tag that a plugin adds to the pages of the platform.
 */
public abstract class HtmlTag {
    public enum Position {
        BODY_END
    }

    public static class JsFile extends HtmlTag {
        private final String path;

        public JsFile(String path) {
            this.path = path;
        }
    }
}

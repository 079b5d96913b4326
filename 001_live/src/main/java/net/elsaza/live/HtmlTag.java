package net.elsaza.live;

/**
 * A tag that a plugin adds to the pages of the platform.
 */
public abstract class HtmlTag {
    public enum Position {
        HEAD,
        BODY_END
    }

    public abstract String html();

    public static class JsFile extends HtmlTag {
        private final String path;

        public JsFile(String path) {
            this.path = path;
        }

        @Override
        public String html() {
            return "<script src=\"" + path + "\"></script>";
        }
    }
}

package net.elsaza.live;

/**
 * Paths of the platform's web pages, relative to its root, for links that plugins hand to the UI.
 */
public final class LiveUrls {
    private LiveUrls() {
    }

    /**
     * The page of a dashboard: {@code /#/dashboard/<id>}.
     */
    public static String dashboard(int dashboardId) {
        return "/#/dashboard/" + dashboardId;
    }
}

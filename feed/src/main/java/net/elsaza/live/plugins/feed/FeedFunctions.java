/*
 * Exposes a pipe-language function that reports whether a user may view a dashboard, delegating
 * each check to one CachedUserVisibility built from the entity context.
 */
package net.elsaza.live.plugins.feed;

import net.elsaza.live.EntityContext;
import net.elsaza.live.util.CachedUserVisibility;
import net.elsaza.pipes.DoNotOptimize;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;

public class FeedFunctions {
    private final CachedUserVisibility cachedUserVisibility;

    public FeedFunctions(EntityContext context) {
        this.cachedUserVisibility = new CachedUserVisibility(context);
    }

    @Export
    @DoNotOptimize
    @Help(omit = true)
    public Boolean feed_dashboard_visible_to_user(Double userId, Double dashboardId) {
        // A missing user or dashboard id allows the item; otherwise the Double ids are truncated
        // to int, so 7.9 is checked as 7.
        if (userId == null || dashboardId == null) return true;
        return cachedUserVisibility.userCanViewDashboard(userId.intValue(), dashboardId.intValue());
    }

}

/*
 * Answers which dashboard ids a user may view, caching each user's answer for a fixed time after
 * it is computed (one minute by default). A cache miss runs the private loader. In one transaction
 * it loads the user, scans all dashboards and keeps the ids that UserVisibility allows. A change
 * in visibility can therefore take up to the expiry time to show.
 */
package net.elsaza.live.plugins.annotations.api;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.elsaza.live.EntityContext;
import net.elsaza.live.model.Dashboard;
import net.elsaza.live.model.User;
import net.elsaza.live.queries.AllDashboards;
import net.elsaza.live.util.UserVisibility;

public class DashboardsVisibleToUser {

    private final EntityContext context;
    private final LoadingCache<Integer, Collection<Integer>> dashboardsVisibleToUser;

    public DashboardsVisibleToUser(EntityContext context) {
        this(context, 1, TimeUnit.MINUTES);
    }

    public DashboardsVisibleToUser(EntityContext context, long duration, TimeUnit unit) {
        this.context = context;
        this.dashboardsVisibleToUser = CacheBuilder.newBuilder()
                .expireAfterWrite(duration, unit)
                .build(CacheLoader.from(key -> dashboardsVisibleToUser(key)));
    }

    public Collection<Integer> dashboardsVisibleToUser(int userId) {
        // getUnchecked rethrows loader failures as unchecked exceptions. The read-only wrapper
        // stops callers from altering the cached collection.
        return Collections.unmodifiableCollection(dashboardsVisibleToUser.getUnchecked(userId));
    }

    private Collection<Integer> dashboardsVisibleToUser(Integer userId) {
        return context.inTransaction(() -> {
            User user = context.get(User.class, userId);
            UserVisibility userVisibility = new UserVisibility(user);
            return context.find(new AllDashboards()).stream()
                    .filter(userVisibility::canView)
                    .map(Dashboard::getId)
                    .collect(Collectors.toList());
        });
    }
}

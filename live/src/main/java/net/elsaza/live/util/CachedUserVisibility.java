/*
 * Answers whether a user may view a dashboard, caching each (user id, dashboard id) answer in a
 * Guava LoadingCache whose entries expire a fixed time after being written, one minute by default.
 * On a miss the loader opens a transaction, loads both entities and asks UserVisibility. A change
 * in access rights shows up only after the cached entry expires.
 */
package net.elsaza.live.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.elsaza.live.EntityContext;
import net.elsaza.live.model.Dashboard;
import net.elsaza.live.model.User;

public class CachedUserVisibility {
    private final EntityContext context;
    private final LoadingCache<UserDashboardIdPair, Boolean> userCanViewDashboard;

    public CachedUserVisibility(EntityContext context) {
        this(context, 1, TimeUnit.MINUTES);
    }

    public CachedUserVisibility(EntityContext context, long duration, TimeUnit unit) {
        this.context = context;
        userCanViewDashboard = CacheBuilder.newBuilder()
                .expireAfterWrite(duration, unit)
                .build(CacheLoader.from(key -> userCanViewDashboard((UserDashboardIdPair) key)));
    }

    public boolean userCanViewDashboard(int userId, int dashboardId) {
        return userCanViewDashboard.getUnchecked(new UserDashboardIdPair(userId, dashboardId));
    }

    private boolean userCanViewDashboard(UserDashboardIdPair userDashboardIdPair) {
        return context.inTransaction(() -> {
            User user = context.get(User.class, userDashboardIdPair.getUserId());
            Dashboard dashboard = context.get(Dashboard.class, userDashboardIdPair.getDashboardId());
            // A missing user or dashboard yields false, and this false is cached like any other
            // answer.
            if (user == null || dashboard == null) return false;
            return new UserVisibility(user).canView(dashboard);
        });
    }

    /**
     * Cache key; equals and hashCode cover both ids, so pairs with the same two ids hit the same
     * entry.
     */
    private static final class UserDashboardIdPair {
        private final int userId;
        private final int dashboardId;

        private UserDashboardIdPair(int userId, int dashboardId) {
            this.userId = userId;
            this.dashboardId = dashboardId;
        }

        public int getUserId() {
            return userId;
        }

        public int getDashboardId() {
            return dashboardId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UserDashboardIdPair that = (UserDashboardIdPair) o;
            return userId == that.userId && dashboardId == that.dashboardId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(userId, dashboardId);
        }
    }
}

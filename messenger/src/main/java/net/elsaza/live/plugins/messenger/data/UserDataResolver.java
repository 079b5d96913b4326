/*
 * Maps user ids to UserData through a Guava loading cache that reads users from the entity context
 * inside a transaction. The cache keeps at most 1024 users, each for one minute after loading, so
 * a changed display name may show for up to a minute.
 */
package net.elsaza.live.plugins.messenger.data;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import net.elsaza.live.EntityContext;
import net.elsaza.live.model.User;
import net.elsaza.live.queries.AllUsers;

import org.jetbrains.annotations.NotNull;

public class UserDataResolver {
    private final LoadingCache<Integer, User> cache;

    public UserDataResolver(EntityContext context) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(1024)
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .build(new CacheLoader<Integer, User>() {
                    @Override
                    public User load(@NotNull Integer key) {
                        // Looks up one user by id inside a transaction.
                        User user = context.inTransaction(() -> context.findOneOf(new AllUsers().byIds(Collections.singleton(key))));
                        // A Guava CacheLoader must not return null, so a missing user is cached as
                        // a blank User.
                        if(user == null) {
                            user = new User();
                        }
                        return user;
                    }
                });
    }

    /**
     * Returns null for a null id or when the cached User has no id. Otherwise it builds a new
     * UserData from the id and display name on each call, so callers can change it freely.
     */
    public UserData resolve(Integer id) {
        if (id == null) return null;
        User user = cache.getUnchecked(id);
        if (user != null && user.getId() != null) {
            return new UserData(id, user.getDisplayName());
        }
        return null;
    }
}

/*
 * Chainable criteria spec over User entities, with exact filters on a set of ids, username
 * (case-insensitive), email, enabled flag and password-reset token, plus a like-search across
 * username, name and email.
 */
package net.elsaza.live.queries;

import java.util.Collection;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.User;

import org.hibernate.criterion.Restrictions;

public class AllUsers extends CriteriaSpecificationBase<User> {
    public AllUsers() {
        super(User.class);
    }

    public AllUsers(InnerSpecification<User> spec) {
        super(spec);
    }

    /**
     * The users with the given ids; an empty collection matches nobody.
     */
    public AllUsers byIds(Collection<Integer> ids) {
        // Null or empty ids add the always-false SQL restriction 1=0 rather than an in-clause, so
        // the result is empty instead of unfiltered.
        if (ids == null || ids.isEmpty())
            return new AllUsers(spec.where(Restrictions.sqlRestriction("1=0")));
        return new AllUsers(spec.where(Restrictions.in("id", ids)));
    }

    public AllUsers byUsername(String username) {
        // ignoreCase makes the comparison case-insensitive, so "Alice" and "alice" find the same
        // user.
        return new AllUsers(spec.where(Restrictions.eq("username", username).ignoreCase()));
    }

    public AllUsers byEmail(String email) {
        return new AllUsers(spec.where(Restrictions.eq("email", email)));
    }

    public AllUsers query(String search) {
        if (search == null)
            return this;
        return new AllUsers(spec.whereLike(search, "username", "name", "email"));
    }

    public AllUsers enabled(Boolean enabled) {
        return new AllUsers(spec.where(Restrictions.eq("enabled", enabled)));
    }

    public AllUsers byToken(String token) {
        return new AllUsers(spec.where(Restrictions.eq("passwordResetToken", token)));
    }
}

/*
 * Chainable criteria spec over UserGroup entities, filtering by full access to all perspectives, a
 * like-match on name, or holding a given role; null arguments to query and withRole leave the spec
 * unchanged.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.Role;
import net.elsaza.live.model.UserGroup;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

public class AllUserGroups extends CriteriaSpecificationBase<UserGroup> {

    public AllUserGroups() {
        super(UserGroup.class);
    }

    public AllUserGroups(InnerSpecification<UserGroup> spec) {
        super(spec);
    }

    public AllUserGroups fullAccess() {
        return new AllUserGroups(spec.where(Restrictions.eq("allPerspectivesAllowed", true)));
    }

    public AllUserGroups query(String search) {
        if (search == null)
            return this;
        return new AllUserGroups(spec.whereLike(search, "name"));
    }

    /**
     * Adds a correlated subquery that counts rows joining this group to its roles with the given
     * role id, tied to the outer query through the __root alias, which the outer spec must give
     * its root entity; Subqueries.lt(0L, sub) keeps groups where 0 < count, that is, with at least
     * one such role. A null role or a role without an id returns this unchanged.
     */
    public AllUserGroups withRole(Role role) {
        if (role == null || role.getId() == null)
            return this;

        DetachedCriteria sub = DetachedCriteria.forClass(UserGroup.class, "usergroup");
        sub.createAlias("usergroup.roles", "role");
        sub.add(Restrictions.eqProperty("usergroup.id", "__root.id"));
        sub.add(Restrictions.eq("role.id", role.getId()));
        sub.setProjection(Projections.rowCount());

        return new AllUserGroups(spec.where(Subqueries.lt(0L, sub)));
    }
}

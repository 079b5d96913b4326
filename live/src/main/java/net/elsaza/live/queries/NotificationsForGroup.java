/*
 * Builds a raw Hibernate Criteria for Notifications linked to any of the given user groups, by
 * collecting the groups' ids and matching them against the notification's groups association.
 */
package net.elsaza.live.queries;

import com.google.common.collect.Lists;

import java.util.List;

import net.elsaza.live.RawCriteriaSpecification;
import net.elsaza.live.model.Notification;
import net.elsaza.live.model.UserGroup;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class NotificationsForGroup extends RawCriteriaSpecification<Notification> {
    private UserGroup[] groups;

    public NotificationsForGroup(UserGroup ...groups) {
        this.groups = groups;
    }

    @Override
    public Criteria criteria(Session session) {
        List<Integer> ids = Lists.newArrayList();
        for (UserGroup group : groups) {
            ids.add(group.getId());
        }

        // The id restriction is added to the sub-criteria created by createCriteria("groups"), so
        // "id" refers to the group's id, not the notification's.
        return session.createCriteria(Notification.class)
                .createCriteria("groups")
                .add(Restrictions.in("id", ids));
    }
}

/*
 * Given candidate Setting ids, builds a Criteria that selects just the ids of stored Setting rows
 * among them, via an in-restriction projected to the identifier; ids missing from the result have
 * no stored setting.
 */
package net.elsaza.live.queries;

import java.util.Collection;

import net.elsaza.live.RawCriteriaSpecification;
import net.elsaza.live.model.Setting;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class SettingIdsExistence extends RawCriteriaSpecification<String> {
    private final Collection<String> ids;

    public SettingIdsExistence(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public Criteria criteria(Session session) {
        return session.createCriteria(Setting.class)
                .add(Restrictions.in("id", ids))
                .setProjection(Projections.id());
    }
}

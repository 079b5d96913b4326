/*
 * Builds Hibernate criteria queries over UserSetting, where each filter method wraps the result of
 * adding an equality restriction to the inner specification in a new instance, so filters can be
 * chained.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.UserSetting;

import org.hibernate.criterion.Restrictions;

public class AllUserSettings extends CriteriaSpecificationBase<UserSetting> {
    public AllUserSettings() {
        super(UserSetting.class);
    }

    public AllUserSettings(InnerSpecification<UserSetting> spec) {
        super(spec);
    }

    public AllUserSettings byUser(Integer id) {
        // Matches on the id of the associated user.
        return new AllUserSettings(spec.where(Restrictions.eq("user.id", id)));
    }

    public AllUserSettings byKey(String key) {
        return new AllUserSettings(spec.where(Restrictions.eq("key", key)));
    }
}

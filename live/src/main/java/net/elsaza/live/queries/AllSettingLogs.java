/*
 * Query specification over SettingLog records. Its one filter combines a prefix match on settingId
 * with an inclusive level range.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.SettingLog;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class AllSettingLogs extends CriteriaSpecificationBase<SettingLog> {

	public AllSettingLogs() {
		super(SettingLog.class);
	}

	protected AllSettingLogs(InnerSpecification<SettingLog> spec) {
		super(spec);
	}
	
	public AllSettingLogs byIdPrefixAndLevel(String id, int minLevel, int maxLevel) {
        // Both conditions must hold, and between includes its ends. For example, prefix "mail"
        // with levels 1 to 3 matches settingId "mail.host" at level 3, but not at level 4.
        return new AllSettingLogs(spec.where(new Conjunction()
				.add(Restrictions.like("settingId", id, MatchMode.START))
				.add(Restrictions.between("level", minLevel, maxLevel))));
	}
}

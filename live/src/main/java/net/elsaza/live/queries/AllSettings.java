/*
 * Query specification over settings. It supports an exact id match and a combined filter of id
 * prefix plus inclusive level range, and each returns a new instance.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.Setting;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class AllSettings extends CriteriaSpecificationBase<Setting>{

	public AllSettings() {
		super(Setting.class);
	}

	protected AllSettings(InnerSpecification<Setting> spec) {
		super(spec);
	}
	
	public AllSettings byId(String id) {
		return new AllSettings(spec.where(Restrictions.eq("id", id)));
	}
	
	/**
	 * The id must start with the given text and the level must lie within minLevel..maxLevel, both
	 * ends included. For example, "ui" with 0 to 0 matches only level-0 settings whose id starts
	 * with "ui".
	 */
	public AllSettings byIdPrefixAndLevel(String id, int minLevel, int maxLevel) {
        return new AllSettings(spec.where(new Conjunction()
				.add(Restrictions.like("id", id, MatchMode.START))
				.add(Restrictions.between("level", minLevel, maxLevel))));
	}
}

/*
 * Query specification over purge schedules. Its one filter matches the active flag exactly and
 * returns a new instance.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.PurgeSchedule;

import org.hibernate.criterion.Restrictions;

public class AllPurgeSchedules extends CriteriaSpecificationBase<PurgeSchedule> {

	public AllPurgeSchedules() {
		super(PurgeSchedule.class);
	}

	public AllPurgeSchedules(InnerSpecification<PurgeSchedule> specification) {
		super(specification);
	}
	
	public AllPurgeSchedules byStatus(Boolean active) {
		return new AllPurgeSchedules(spec.where(Restrictions.eq("active", active)));
	}
}

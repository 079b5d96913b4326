/*
 * Query specification over RuleEventTimestamp records. Its only filter, byRule, matches rule.id
 * exactly and wraps the narrowed specification in a new instance.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.RuleEventTimestamp;

import org.hibernate.criterion.Restrictions;

public class AllRuleEventsTimestamps extends CriteriaSpecificationBase<RuleEventTimestamp> {

	public AllRuleEventsTimestamps() {
		super(RuleEventTimestamp.class);
	}
	
	public AllRuleEventsTimestamps(InnerSpecification<RuleEventTimestamp> specification) {
		super(specification);
	}
	public AllRuleEventsTimestamps byRule(Integer id) {
		return new AllRuleEventsTimestamps(spec.where(Restrictions.eq("rule.id", id)));
	}

}

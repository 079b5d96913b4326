/*
 * Query specification over RuleEventCount records. byRule restricts rule.id to the given value and
 * returns a new instance around the narrowed specification.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.RuleEventCount;

import org.hibernate.criterion.Restrictions;

public class AllRuleEventCounts extends CriteriaSpecificationBase<RuleEventCount> {

	public AllRuleEventCounts() {
		super(RuleEventCount.class);
	}
	
	public AllRuleEventCounts(InnerSpecification<RuleEventCount> specification) {
		super(specification);
	}
	public AllRuleEventCounts byRule(Integer id) {
		return new AllRuleEventCounts(spec.where(Restrictions.eq("rule.id", id)));
	}

}

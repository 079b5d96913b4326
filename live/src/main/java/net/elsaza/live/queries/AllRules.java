/*
 * Query specification over rules. Each filter returns a new instance, so calls chain. Most
 * optional filters return this unchanged on a null argument. The string form of the severity
 * filter parses the text into a SeverityLevel and makes an unknown value match nothing.
 */
package net.elsaza.live.queries;

import java.util.List;
import java.util.Locale;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.Rule;
import net.elsaza.live.model.SeverityLevel;

import org.hibernate.criterion.Restrictions;

public class AllRules extends CriteriaSpecificationBase<Rule> {
	
	public AllRules() {
		super(Rule.class);
	}
	
	protected AllRules(InnerSpecification<Rule> spec) {
		super(spec);
	}
	
	public AllRules byName(String name) {
		return new AllRules(spec.where(Restrictions.eq("name", name)));
	}
	
	public AllRules byProvider(String provider) {
		return new AllRules(spec.where(Restrictions.eq("provider", provider)));
	}
	
	public AllRules query(String query) {
		// A null query returns this unchanged; the search covers name, description and expression.
		if (query == null)
			return this;
		return new AllRules(spec.whereLike(query, "name", "description", "expression"));
	}

	public AllRules active() {
		return byStatus(true);
	}
	
	public AllRules byStatus(Boolean active){
		return new AllRules(spec.where(Restrictions.eq("active", active)));
	}
	
	public AllRules inPerspective(Integer perspectiveId) {
		// A null perspective id means no perspective filter.
		if(perspectiveId == null)
			return this;
		return new AllRules(spec.where(Restrictions.eq("perspective.id", perspectiveId)));
	}
	
	public AllRules inPerspectives(List<Integer> perspectiveIds) {
		return new AllRules(spec.where(Restrictions.in("perspective.id", perspectiveIds)));
	}
	
	/**
	 * Uses ge, so the bound is inclusive: severityGreaterThan(X) also keeps rules whose severity
	 * is exactly X.
	 */
	public AllRules severityGreaterThan(SeverityLevel severity){
		if(severity == null)
			return this;
		return new AllRules(spec.where(Restrictions.ge("severity", severity)));
	}
	
	public AllRules severityGreaterThan(String severity){
		// A null severity returns this unchanged.
		if(severity == null)
			return this;
		
		SeverityLevel level;
		try{
			// Locale.ROOT upper-casing lets any letter case map to the enum constant, independent
			// of the default locale.
			level = SeverityLevel.valueOf(severity.toUpperCase(Locale.ROOT));
		}catch(IllegalArgumentException e){
			// unknown severity matches nothing
			return  new AllRules(spec.where(Restrictions.not(Restrictions.conjunction())));
			
		}
		
		return severityGreaterThan(level);
	}
	
}

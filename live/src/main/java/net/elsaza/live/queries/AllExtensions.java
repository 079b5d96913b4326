/*
 * Query specification over extensions. Filters chain by returning new instances. byFullQualifier
 * matches a type together with a qualifier and treats a null or empty qualifier as "no qualifier".
 */
package net.elsaza.live.queries;

import com.google.common.base.Strings;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.Extension;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class AllExtensions extends CriteriaSpecificationBase<Extension> {

	public AllExtensions() {
		super(Extension.class);
	}
	
	public AllExtensions(InnerSpecification<Extension> specification) {
		super(specification);
	}

	/**
	 * A null type returns this unchanged.
	 */
	public AllExtensions byType(String type) {
		if(type == null)
			return this;
		
		return new AllExtensions(spec.where(Restrictions.eq("type", type)));
	}

	public AllExtensions byFullQualifier(String type, String qualifier) {
		// A null type skips all filtering, even when a qualifier is given.
		if(type == null)
			return this;
		
		// A missing qualifier matches rows whose qualifier is either null or the empty string, so
		// ("x", null) and ("x", "") select the same rows.
		boolean nullQualifier = Strings.isNullOrEmpty(qualifier);
		Criterion qualifierCriterion = nullQualifier? 
				Restrictions.or(Restrictions.isNull("qualifier"), Restrictions.eq("qualifier", ""))
				: Restrictions.eq("qualifier", qualifier);
		
		return new AllExtensions(spec.where(Restrictions.and(
				Restrictions.eq("type", type), qualifierCriterion)));
	}
	
	public AllExtensions byStatus(Boolean active){
		return new AllExtensions(spec.where(Restrictions.eq("active", active)));
	}

	public AllExtensions query(String query) {
		return new AllExtensions(spec.whereLike(query, "type", "qualifier"));
	}
	
}

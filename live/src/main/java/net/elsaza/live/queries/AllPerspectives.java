/*
 * Query specification over perspectives. It supports an exact name match, a search that checks
 * name, description and tags, and a builtin filter. The search joins the outer query to a
 * correlated count of matching PerspectiveTag rows.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.Perspective;
import net.elsaza.live.model.PerspectiveTag;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

public class AllPerspectives extends CriteriaSpecificationBase<Perspective> {

	public AllPerspectives() {
		super(Perspective.class);
	}
	
	public AllPerspectives(InnerSpecification<Perspective> specification) {
		super(specification);
	}

	public AllPerspectives byName(String name) {
		return new AllPerspectives(spec.where(Restrictions.eq("name", name)));
	}
	
	/**
	 * A perspective matches if its name or description contains the query anywhere, or if at least
	 * one of its tags equals the query exactly. So "ops" matches the name "devops" or a tag "ops",
	 * but not a tag "ops-team".
	 */
	public AllPerspectives query(String query) {
		// counts tags of the perspective whose text equals the query
		DetachedCriteria subQuery = DetachedCriteria.forClass(PerspectiveTag.class, "tag");
		subQuery.add(Restrictions.eq("tag.text", query));
		// Correlates each tag with the outer perspective through the __root alias.
		subQuery.add(Restrictions.eqProperty("tag.perspective.id", "__root.id"));
		subQuery.setProjection(Projections.rowCount());
		
		return new AllPerspectives(spec.where(Restrictions.disjunction()
				.add(Restrictions.like("name", query, MatchMode.ANYWHERE))
				.add(Restrictions.like("description", query, MatchMode.ANYWHERE))
				.add(Subqueries.lt(0L, subQuery))));
	}
	
	public AllPerspectives excludeBuiltin() {
		return excludeBuiltin(true);
	}
	
	/**
	 * Only Boolean.TRUE adds builtin = false. Null and false both return this unchanged.
	 */
	public AllPerspectives excludeBuiltin(Boolean exclude) {
		return exclude != null && exclude ? new AllPerspectives(spec.where(Restrictions.eq("builtin", false))) : this;
	}

}

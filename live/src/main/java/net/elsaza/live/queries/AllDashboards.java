/*
 * Query specification over dashboards. Each filter method adds one restriction to the inner
 * specification and returns a new instance, so filters combine by chaining. byVisibility turns a
 * free-form string into a VisibilityStatus, ignores null, and makes an unknown value match
 * nothing.
 */
package net.elsaza.live.queries;

import java.util.List;
import java.util.Locale;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.Dashboard;
import net.elsaza.live.model.VisibilityStatus;

import org.hibernate.criterion.Restrictions;

public class AllDashboards extends CriteriaSpecificationBase<Dashboard> {

	public AllDashboards() {
		super(Dashboard.class);
	}

	public AllDashboards(InnerSpecification<Dashboard> specification){
		super(specification);
	}
	
	public AllDashboards byTitle(String title) {
		return new AllDashboards(spec.where(Restrictions.eq("title", title)));
	}

	public AllDashboards byToken(String token) {
		return new AllDashboards(spec.where(Restrictions.eq("token", token)));		
	}

	public AllDashboards inPerspective(Integer perspectiveId) {
		return new AllDashboards(spec.where(Restrictions.eq("perspective.id", perspectiveId)));
	}
	
	/**
	 * Filters on the dashboard's author, not on users who viewed it.
	 */
	public AllDashboards byUser(Integer id) {
		return new AllDashboards(spec.where(Restrictions.eq("author.id", id)));
	}
	
	/**
	 * The text search covers only the title field.
	 */
	public AllDashboards query(String query) {
		return new AllDashboards(spec.whereLike(query, "title"));
	}
	
	public AllDashboards byIds(List<Integer> ids) {
		return new AllDashboards(spec.where(Restrictions.in("id", ids)));
	}

	/**
	 * A null visibility returns this specification unchanged, so an absent parameter means "any
	 * visibility".
	 */
	public AllDashboards byVisibility(String visibility) {
		if (visibility == null)
			return this;
		
		VisibilityStatus status;
		try {
			// Upper-casing with Locale.ROOT makes "public" and "Public" both map to PUBLIC,
			// whatever the default locale's case rules are.
			status = VisibilityStatus.valueOf(visibility.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ex) {
			// unknown visibility matches nothing
			return new AllDashboards(spec.where(Restrictions.not(Restrictions.conjunction())));
		}
		
		return new AllDashboards(spec.where(Restrictions.eq("visibility", status)));
	}

}

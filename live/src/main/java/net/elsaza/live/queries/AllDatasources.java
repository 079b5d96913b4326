package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.Datasource;
import net.elsaza.live.model.Perspective;

import org.hibernate.criterion.Restrictions;

/**
 * Query specification over datasources. Each filter adds a restriction and wraps it in a new
 * instance, so calls chain. The perspective filter quietly skips a null or unsaved perspective
 * instead of narrowing the result.
 */
public class AllDatasources extends CriteriaSpecificationBase<Datasource>{

	public AllDatasources() {
		super(Datasource.class);
	}

	/**
	 * Protected, so only subclasses and classes in this package can wrap an existing
	 * specification.
	 */
	protected AllDatasources(InnerSpecification<Datasource> spec) {
		super(spec);
	}
	
	public AllDatasources byTitle(String title) {
		return new AllDatasources(spec.where(Restrictions.eq("title", title)));
	}
	
	public AllDatasources byProvider(String provider) {
		return new AllDatasources(spec.where(Restrictions.eq("provider", provider)));
	}
	
	/**
	 * A null perspective, or one without an id, leaves the query unfiltered rather than matching
	 * nothing.
	 */
	public AllDatasources inPerspective(Perspective perspective) {
		if(perspective == null || perspective.getId() == null)
			return this;
		
		return new AllDatasources(spec.where(Restrictions.eq("perspective", perspective)));
	}
	
	public AllDatasources query(String query) {
		// One search term is matched against four fields: title, description, identifier and
		// expression.
		return new AllDatasources(spec.whereLike(query, "title", "description", "identifier", "expression"));
	}
	
	public AllDatasources byStatus(Boolean active){
		return new AllDatasources(spec.where(Restrictions.eq("active", active)));
	} 

	/**
	 * Shorthand for byStatus(true).
	 */
	public AllDatasources active() {
		return byStatus(true);
	}
}

/*
 * Query specification over plugins. It filters by exact name, by exact relative path, or by a text
 * search on name, and each filter returns a new instance.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.Plugin;

import org.hibernate.criterion.Restrictions;

public class AllPlugins extends CriteriaSpecificationBase<Plugin>{

	public AllPlugins() {
		super(Plugin.class);
	}

	protected AllPlugins(InnerSpecification<Plugin> spec) {
		super(spec);
	}
	
	public AllPlugins byName(String name) {
		return new AllPlugins(spec.where(Restrictions.eq("name", name)));
	}
	
	public AllPlugins byRelativePath(String relativePath) {
		return new AllPlugins(spec.where(Restrictions.eq("relativePath", relativePath)));
	}

	/**
	 * A null query returns this unchanged.
	 */
	public AllPlugins query(String query) {
		if (query == null)
			return this;
		return new AllPlugins(spec.whereLike(query, "name"));
	}

}

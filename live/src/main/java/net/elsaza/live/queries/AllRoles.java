/*
 * Query specification over roles. Its one filter is a text search on name, and a null query
 * returns this unchanged.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.Role;

public class AllRoles extends CriteriaSpecificationBase<Role> {

	public AllRoles() {
		super(Role.class);
	}
	
	public AllRoles(InnerSpecification<Role> specification) {
		super(specification);
	}
	
	public AllRoles query(String query) {
		if (query == null)
			return this;
		return new AllRoles(spec.whereLike(query, "name"));
	}

}

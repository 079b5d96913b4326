/*
 * Query specification over notifications. It supports a text search on name and a perspective
 * filter built as a correlated count subquery over the notification's perspectives collection.
 * Each filter returns a new instance, and a null argument leaves the query unchanged.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.Notification;
import net.elsaza.live.model.Perspective;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

public class AllNotifications extends CriteriaSpecificationBase<Notification>{

	public AllNotifications() {
		super(Notification.class);
	}

	public AllNotifications(InnerSpecification<Notification> specification) {
		super(specification);
	}
	
	public AllNotifications query(String query) {
		if (query == null)
			return this;
		return new AllNotifications(spec.whereLike(query, "name"));
	}
	
	/**
	 * A null perspective, or one without an id, leaves the query unfiltered.
	 */
	public AllNotifications inPerspective(Perspective perspective) {
		if(perspective == null || perspective.getId() == null)
			return this;
		
		// counts the notification's links to the perspective
		DetachedCriteria sub = DetachedCriteria.forClass(Notification.class, "notification");
		sub.createAlias("notification.perspectives", "perspective");
		// Ties the subquery to the current outer row through the __root alias.
		sub.add(Restrictions.eqProperty("notification.id", "__root.id"));
		sub.add(Restrictions.eq("perspective.id", perspective.getId()));
		sub.setProjection(Projections.rowCount());
		
		// Keeps a notification when 0 is less than the count. A count of 2 keeps it; a count of 0
		// drops it.
		return new AllNotifications(spec.where(Subqueries.lt(0L, sub)));
	}
}

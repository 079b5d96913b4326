/*
 * Chainable criteria spec over Stream entities: byName matches the name exactly, while query adds
 * a like-match on name through whereLike.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.Stream;

import org.hibernate.criterion.Restrictions;

public class AllStreams extends CriteriaSpecificationBase<Stream> {
    public AllStreams() {
        super(Stream.class);
    }

    public AllStreams(InnerSpecification<Stream> spec) {
        super(spec);
    }

    public AllStreams byName(String name) {
        return new AllStreams(spec.where(Restrictions.eq("name", name)));
    }

    /**
     * A null search adds no filter and returns this same instance, so callers can pass an optional
     * search term straight through.
     */
    public AllStreams query(String search) {
        if (search == null)
            return this;
        return new AllStreams(spec.whereLike(search, "name"));
    }
}

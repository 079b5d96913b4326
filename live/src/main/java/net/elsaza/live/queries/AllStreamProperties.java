/*
 * Builds Hibernate criteria queries over StreamProperty entities; each filter method adds one
 * Restrictions condition to the held spec and wraps the result in a new AllStreamProperties, so
 * calls can be chained, such as new AllStreamProperties().identifiers().byName(n).
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.model.StreamProperty;
import net.elsaza.live.model.StreamPropertyQualifier;

import org.hibernate.criterion.Restrictions;

public class AllStreamProperties extends CriteriaSpecificationBase<StreamProperty> {
    public AllStreamProperties() {
        super(StreamProperty.class);
    }

    public AllStreamProperties(InnerSpecification<StreamProperty> spec) {
        super(spec);
    }

    public AllStreamProperties byName(String name) {
        return new AllStreamProperties(spec.where(Restrictions.eq("name", name)));
    }

    /**
     * Keeps only properties whose propertyQualifier equals IDENTIFIER.
     */
    public AllStreamProperties identifiers() {
        return new AllStreamProperties(spec.where(Restrictions.eq("propertyQualifier", StreamPropertyQualifier.IDENTIFIER)));
    }
}

package net.elsaza.live;

import org.hibernate.criterion.Criterion;

/**
 * A specification built from criteria; each change returns a new specification.
 */
public interface CriteriaSpecification<T> extends Specification<T> {
    Class<T> type();

    InnerSpecification<T> data();

    CriteriaSpecification<T> where(Criterion criterion);

    CriteriaSpecification<T> createAlias(Alias alias);
}

package net.elsaza.live;

import org.hibernate.Session;

/**
 * A query over entities, run in a session.
 */
public interface Specification<T> {
    EntityList<T> all(Session session);

    T one(Session session);

    long count(Session session);
}

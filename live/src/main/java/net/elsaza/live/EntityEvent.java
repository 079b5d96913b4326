package net.elsaza.live;

import java.io.Serializable;
import java.util.Collection;

/**
 * A change of an entity: its type, the entity, and its property states before and after.
 */
public interface EntityEvent {
    enum Type {
        INSERT,
        UPDATE,
        DELETE
    }

    Type type();

    Class<?> entityClass();

    Object entity();

    Serializable id();

    Object getOldState(String property);

    Object getNewState(String property);

    Collection<Object> getInsertedEntities(String property);

    Collection<Object> getRemovedEntities(String property);
}

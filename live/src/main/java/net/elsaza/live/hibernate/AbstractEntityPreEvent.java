/*
 * Fills in entity, id and persister for wrapped events that extend Hibernate's
 * AbstractPreDatabaseOperationEvent, by reading each one straight from the event. Concrete
 * subclasses need only supply the old and new state lookups.
 */
package net.elsaza.live.hibernate;

import java.io.Serializable;

import net.elsaza.live.EntityEvent;

import org.hibernate.event.spi.AbstractPreDatabaseOperationEvent;
import org.hibernate.persister.entity.EntityPersister;

public abstract class AbstractEntityPreEvent<T extends AbstractPreDatabaseOperationEvent> extends AbstractEntityEvent<T> {
    public AbstractEntityPreEvent(EntityEvent.Type type, T event) {
        super(type, event);
    }

    @Override
    public Object entity() {
        return event().getEntity();
    }

    @Override
    public Serializable id() {
        return event().getId();
    }

    /**
     * This override reads only its argument, which keeps it valid when it is called from the
     * superclass constructor.
     */
    @Override
    protected EntityPersister getPersister(T event) {
        return event.getPersister();
    }
}

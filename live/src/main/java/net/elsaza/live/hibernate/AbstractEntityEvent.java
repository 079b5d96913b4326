/*
 * Adapts a Hibernate event to the EntityEvent interface. The constructor obtains the entity
 * persister from the wrapped event through the subclass hook getPersister, then caches the
 * persister's mapped class as entityClass. Property lookups by name resolve to an index through
 * the persister's entity metamodel. Subclasses then read the old or new value from their event's
 * state arrays at that index.
 */
package net.elsaza.live.hibernate;

import net.elsaza.live.EntityEvent;

import org.hibernate.event.spi.AbstractEvent;
import org.hibernate.persister.entity.EntityPersister;

public abstract class AbstractEntityEvent<T extends AbstractEvent> implements EntityEvent {
    private final Type type;
    private final EntityPersister persister;
    private final T event;
    private final Class<?> entityClass;

    /**
     * getPersister is called from this constructor, so overrides may use only their argument, not
     * subclass fields, which are not yet assigned. It must return a non-null persister, or reading
     * the mapped class on the next lines throws.
     */
    public AbstractEntityEvent(Type type, T event) {
        this.type = type;
        this.persister = getPersister(event);
        this.event = event;
        this.entityClass = persister.getMappedClass();
    }

    protected abstract EntityPersister getPersister(T t);

    protected T event() {
        return event;
    }

    /**
     * The index is the position from the entity metamodel. Subclasses use it directly on
     * Hibernate's per-property state arrays, and they may return null when the event has no such
     * state.
     */
    protected abstract Object getOldState(T event, int index);
    protected abstract Object getNewState(T event, int index);

    @Override
    public Class<?> entityClass() {
        return entityClass;
    }

    @Override
    public Type type() {
        return type;
    }

    @Override
    public Object getOldState(String property) {
        // A property name the metamodel does not know yields null. This is indistinguishable from
        // a known property whose old value is null.
        Integer index = persister.getEntityMetamodel().getPropertyIndexOrNull(property);
        if (index == null)
            return null;
        return getOldState(event, index);
    }

    @Override
    public Object getNewState(String property) {
        Integer index = persister.getEntityMetamodel().getPropertyIndexOrNull(property);
        if (index == null)
            return null;
        return getNewState(event, index);
    }
}

/*
 * Hibernate event listener that forwards insert, update and delete events, both before and after
 * each operation, to application listeners registered per entity class. addPreListener and
 * addPostListener store a listener in one of two maps and return a handle that removes it again.
 * Hibernate's callbacks go through publish, which builds the event object lazily, looks up
 * listeners by the entity's exact class and calls each one with the session in manual flush mode.
 * setEnabled switches all publishing off, and clear drops every registration.
 */
package net.elsaza.live.hibernate;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.elsaza.live.EntityEvent;
import net.elsaza.live.EntityListener;
import net.elsaza.live.util.SafeCloseable;

import org.hibernate.FlushMode;
import org.hibernate.event.spi.EventSource;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.event.spi.PreCollectionRemoveEvent;
import org.hibernate.event.spi.PreCollectionRemoveEventListener;
import org.hibernate.event.spi.PreDeleteEvent;
import org.hibernate.event.spi.PreDeleteEventListener;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityMainListener implements PostUpdateEventListener, PostDeleteEventListener, PostInsertEventListener,
        PreUpdateEventListener, PreDeleteEventListener, PreInsertEventListener,
        PreCollectionRemoveEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityMainListener.class);

    /**
     * Keyed by entity class; each value is a concurrent set, so listeners can be added or removed
     * while publish is iterating over it.
     */
    private final ConcurrentHashMap<Class<?>, Collection<EntityListener>> postListeners = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Class<?>, Collection<EntityListener>> preListeners = new ConcurrentHashMap<>();
    /**
     * Volatile so that a change made on one thread is seen by sessions running on other threads.
     */
    private volatile boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public SafeCloseable addPostListener(Class<?> type, EntityListener listener) {
        Collection<EntityListener> list = getListeners(postListeners, type);
        list.add(listener);
        // The handle removes from the set captured here; after clear() that set is no longer in
        // the map, so closing an old handle has no effect on later registrations.
        return () -> list.remove(listener);
    }

    public SafeCloseable addPreListener(Class<?> type, EntityListener listener) {
        Collection<EntityListener> list = getListeners(preListeners, type);
        list.add(listener);
        return () -> list.remove(listener);
    }

    @NotNull
    private static Collection<EntityListener> getListeners(ConcurrentHashMap<Class<?>, Collection<EntityListener>> listeners, Class<?> type) {
        // Creates and stores an empty set the first time a class is looked up, including lookups
        // from publish, so even classes with no listeners gain a map entry.
        return listeners.computeIfAbsent(type, key -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
    }

    @Override
    public void onPostDelete(PostDeleteEvent event) {
        publish(event.getSession(), postListeners, () -> new EntityEvents.PostDelete(event));
    }

    @Override
    public void onPostInsert(PostInsertEvent event) {
        publish(event.getSession(), postListeners, () -> new EntityEvents.PostInsert(event));
    }

    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        publish(event.getSession(), postListeners, () -> new EntityEvents.PostUpdate(event));
    }

    @Override
    public boolean onPreDelete(PreDeleteEvent event) {
        publish(event.getSession(), preListeners, () -> new EntityEvents.PreDelete(event));
        // Returning false lets Hibernate go on with the operation, here and in the other pre
        // callbacks; true would veto it.
        return false;
    }

    @Override
    public boolean onPreInsert(PreInsertEvent event) {
        publish(event.getSession(), preListeners, () -> new EntityEvents.PreInsert(event));
        return false;
    }

    @Override
    public boolean onPreUpdate(PreUpdateEvent event) {
        publish(event.getSession(), preListeners, () -> new EntityEvents.PreUpdate(event));
        return false;
    }

    private void publish(EventSource session, ConcurrentHashMap<Class<?>, Collection<EntityListener>> listeners, Supplier<EntityEvent> liveEvent) {
        // Checked before the supplier runs, so no event object is built while disabled.
        if (!enabled) return;

        FlushMode savedFlushMode = session.getFlushMode();
        // Manual flush keeps queries a listener runs through this session from triggering an
        // automatic flush while Hibernate is still handling the current event; the finally block
        // restores the previous mode even if building the event throws.
        session.setFlushMode(FlushMode.MANUAL);
        try {

            EntityEvent event = liveEvent.get();
            // Only listeners registered for exactly the entity's class are called; superclasses
            // and subclasses are not looked up.
            getListeners(listeners, event.entityClass()).forEach(listener -> {
                try {
                    listener.onEvent(event);
                } catch (Throwable e) {
                    LOGGER.warn("Exception in entity listener", e);
                }
            });
        } finally {
            session.setFlushMode(savedFlushMode);
        }
    }

    public void clear() {
        postListeners.clear();
        preListeners.clear();
    }

    @Override
    public void onPreRemoveCollection(PreCollectionRemoveEvent event) {
        Object owner = event.getAffectedOwnerOrNull();
        if(owner == null) return;

        if (getListeners(preListeners, owner.getClass()).isEmpty() &&
                getListeners(postListeners, owner.getClass()).isEmpty()) return;

        // Loads the collection's contents before Hibernate removes it, so listeners on the owner's
        // class can still read them; this is skipped when neither map has a listener for that
        // class, which avoids the extra load.
        event.getCollection().forceInitialization();
    }
}

/*
 * Concrete EntityEvent wrappers for Hibernate's pre and post insert, update and delete events.
 * Each wrapper chooses which state array counts as old and which as new. Three private mixins
 * derive added and removed collection members per property from that state. Insert reports the new
 * set's contents as added, and delete reports the old set's contents as removed. Update compares
 * the current set against its stored snapshot. Only PersistentSet properties produce members. Any
 * other value, including null, yields an empty collection.
 */
package net.elsaza.live.hibernate;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;

import net.elsaza.live.EntityEvent;

import org.hibernate.collection.internal.PersistentSet;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PreDeleteEvent;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.persister.entity.EntityPersister;

public abstract class EntityEvents {
    /**
     * Anything that is not a PersistentSet (lists, bags, scalars, null) gives an empty list rather
     * than an error. An uninitialized lazy set throws IllegalStateException. The copy is a new
     * LinkedHashSet, which keeps the set's iteration order and does not change when the live
     * collection changes later.
     */
    private static Collection<Object> getCollection(Object state) {
        if (!(state instanceof PersistentSet))
            return Collections.emptyList();

        Preconditions.checkState(((PersistentSet) state).wasInitialized(),
                "Cannot get state from lazy-loaded collection before initialization");

        return new LinkedHashSet<>((PersistentSet) state);
    }

    /**
     * Deletes have no new state, so nothing is reported as inserted. The removed members are the
     * whole old set.
     */
    private interface DeleteMixin extends EntityEvent {
        @Override
        default Collection<Object> getInsertedEntities(String property) {
            return Collections.emptyList();
        }

        @Override
        default Collection<Object> getRemovedEntities(String property) {
            return getCollection(getOldState(property));
        }
    }
    /**
     * Inserts have no old state, so nothing is reported as removed. The inserted members are the
     * whole new set.
     */
    private interface InsertMixin extends EntityEvent {
        @Override
        default Collection<Object> getInsertedEntities(String property) {
            return getCollection(getNewState(property));
        }

        @Override
        default Collection<Object> getRemovedEntities(String property) {
            return Collections.emptyList();
        }
    }
    /**
     * Both methods read the new-state set and use its stored snapshot's keys as the previous
     * contents. For example, snapshot keys {a, b} and current {b, c} give inserted {c} and removed
     * {a}.
     */
    private interface UpdateMixin extends EntityEvent {
        @Override
        default Collection<Object> getInsertedEntities(String property) {
            Object state = getNewState(property);
            if (!(state instanceof PersistentSet))
                return Collections.emptyList();

            PersistentSet collection = (PersistentSet)state;
            // A snapshot that is not a Map, such as null, is treated as empty. In that case every
            // current member counts as inserted and nothing counts as removed.
            Object stored = collection.getStoredSnapshot();
            if (!(stored instanceof Map))
                stored = Collections.emptyMap();

            // Copy first so that removeAll does not touch the live collection. Insertion order of
            // the current contents is kept.
            LinkedHashSet<Object> set = new LinkedHashSet<>(collection);
            set.removeAll(((Map)stored).keySet());
            return set;
        }

        @Override
        default Collection<Object> getRemovedEntities(String property) {
            Object state = getNewState(property);
            if (!(state instanceof PersistentSet))
                return Collections.emptyList();

            PersistentSet collection = (PersistentSet)state;
            Object stored = collection.getStoredSnapshot();
            if (!(stored instanceof Map))
                stored = Collections.emptyMap();

            // This is the reverse difference: previous snapshot keys minus the current contents.
            LinkedHashSet<Object> set = new LinkedHashSet<>(((Map)stored).keySet());
            set.removeAll(collection);
            return set;
        }
    }

    /**
     * Old values come from getOldState() and new values from getState(). Both arrays are indexed
     * by the metamodel property index.
     */
    public static class PreUpdate extends AbstractEntityPreEvent<PreUpdateEvent> implements UpdateMixin {
        public PreUpdate(PreUpdateEvent event) {
            super(Type.UPDATE, event);
        }

        @Override
        protected Object getOldState(PreUpdateEvent event, int index) {
            return event.getOldState()[index];
        }

        @Override
        protected Object getNewState(PreUpdateEvent event, int index) {
            return event.getState()[index];
        }
    }

    /**
     * PostUpdateEvent is not a pre-operation event, so this class extends AbstractEntityEvent
     * directly and supplies persister, id and entity itself.
     */
    public static class PostUpdate extends AbstractEntityEvent<PostUpdateEvent> implements UpdateMixin {
        public PostUpdate(PostUpdateEvent event) {
            super(Type.UPDATE, event);
        }

        @Override
        protected Object getOldState(PostUpdateEvent event, int index) {
            return event.getOldState()[index];
        }

        @Override
        protected Object getNewState(PostUpdateEvent event, int index) {
            return event.getState()[index];
        }

        @Override
        protected EntityPersister getPersister(PostUpdateEvent event) {
            return event.getPersister();
        }

        @Override
        public Serializable id() {
            return event().getId();
        }

        @Override
        public Object entity() {
            return event().getEntity();
        }
    }

    public static class PostDelete extends AbstractEntityEvent<PostDeleteEvent> implements DeleteMixin {
        public PostDelete(PostDeleteEvent event) {
            super(Type.DELETE, event);
        }

        @Override
        protected Object getOldState(PostDeleteEvent event, int index) {
            return event.getDeletedState()[index];
        }

        /**
         * A deleted entity has no new state. Every known property therefore reads as null on the
         * new side, and the delete mixin takes removed members from the deleted state.
         */
        @Override
        protected Object getNewState(PostDeleteEvent event, int index) {
            return null;
        }

        @Override
        protected EntityPersister getPersister(PostDeleteEvent event) {
            return event.getPersister();
        }

        @Override
        public Serializable id() {
            return event().getId();
        }

        @Override
        public Object entity() {
            return event().getEntity();
        }
    }

    public static class PostInsert extends AbstractEntityEvent<PostInsertEvent> implements InsertMixin {
        public PostInsert(PostInsertEvent event) {
            super(Type.INSERT, event);
        }

        /**
         * An inserted entity has no previous state, so the old side is always null.
         */
        @Override
        protected Object getOldState(PostInsertEvent event, int index) {
            return null;
        }

        @Override
        protected Object getNewState(PostInsertEvent event, int index) {
            return event.getState()[index];
        }

        @Override
        protected EntityPersister getPersister(PostInsertEvent event) {
            return event.getPersister();
        }

        @Override
        public Serializable id() {
            return event().getId();
        }

        @Override
        public Object entity() {
            return event().getEntity();
        }
    }

    public static class PreDelete extends AbstractEntityPreEvent<PreDeleteEvent> implements DeleteMixin {
        public PreDelete(PreDeleteEvent event) {
            super(Type.DELETE, event);
        }

        @Override
        protected Object getOldState(PreDeleteEvent event, int index) {
            // Old values come from the deleted-state array. getNewState below returns null, as in
            // PostDelete.
            return event.getDeletedState()[index];
        }

        @Override
        protected Object getNewState(PreDeleteEvent event, int index) {
            return null;
        }
    }

    public static class PreInsert extends AbstractEntityPreEvent<PreInsertEvent> implements InsertMixin {
        public PreInsert(PreInsertEvent event) {
            super(Type.INSERT, event);
        }

        /**
         * As in PostInsert, no old state exists before an insert. New values come from getState().
         */
        @Override
        protected Object getOldState(PreInsertEvent event, int index) {
            return null;
        }

        @Override
        protected Object getNewState(PreInsertEvent event, int index) {
            return event.getState()[index];
        }
    }

}

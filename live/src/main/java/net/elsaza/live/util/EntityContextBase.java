/*
 * Persists and looks up entities through the session factory's current Hibernate session, and
 * works out who the logged-in user is. Each call to session() turns on a per-user Hibernate filter
 * set to the current user's id. save() fills in creation, update and model-version fields, runs
 * the reflective EntityValidator, and only then hands the entity to Hibernate. The current user
 * comes from the Spring Security principal's username. Read-only lookups are cached by username
 * until invalidateUserCache(), while for-update lookups always query the database again.
 */
package net.elsaza.live.util;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.validation.ConstraintViolationException;

import net.elsaza.live.Callback;
import net.elsaza.live.EntityContext;
import net.elsaza.live.EntityList;
import net.elsaza.live.InvalidEntityException;
import net.elsaza.live.ModelVersion;
import net.elsaza.live.SecurityContextFactory;
import net.elsaza.live.Specification;
import net.elsaza.live.UserContext;
import net.elsaza.live.model.HasCreationInfo;
import net.elsaza.live.model.HasModelVersion;
import net.elsaza.live.model.HasUpdateInfo;
import net.elsaza.live.model.Role;
import net.elsaza.live.model.User;
import net.elsaza.live.model.UserGroup;
import net.elsaza.live.queries.AllUsers;
import net.elsaza.pipes.time.Clock;

import org.hibernate.Filter;
import org.hibernate.FlushMode;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.userdetails.UserDetails;

public class EntityContextBase implements EntityContext, UserContext {
    /**
     * Name of the Hibernate filter that session() enables whenever a user is logged in;
     * CURRENT_USER_ID is the filter parameter it fills with that user's id.
     */
    public static final String CURRENT_USER_FILTER = "currentUser";
    public static final String CURRENT_USER_ID = "current_user_id";
    private final SessionFactory factory;
    private final Clock clock;
    private final EntityValidator entityValidator;
    private final SecurityContextFactory security;
    /**
     * Maps each username to a User loaded with its groups, roles and permissions already
     * initialised. Entries outlive the session that loaded them and are only removed by
     * invalidateUserCache(); currentUserForUpdate() never reads or fills this map.
     */
    private final Map<String, User> userCache = new ConcurrentHashMap<>();

    @Autowired
    public EntityContextBase(SessionFactory factory, Clock clock, SecurityContextFactory security) {
        this.factory = factory;
        this.clock = clock;
        this.security = security;
        // The validator gets the same factory, so its uniqueness count queries run inside the
        // caller's current session and transaction.
        this.entityValidator = new EntityValidator(factory);
    }

    public SessionFactory getFactory() {
        return factory;
    }

    public Clock getClock() {
        return clock;
    }

    public EntityValidator getEntityValidator() {
        return entityValidator;
    }

    public SecurityContextFactory getSecurity() {
        return security;
    }

    @Override
    public <T> T get(Class<T> type, Serializable pk) {
        // Goes through session(), so the current-user filter is on. The cast is unchecked because
        // Session.get returns Object, and it returns null when no row has that key.
        return (T) session().get(type, pk);
    }

    @Override
    public void evict(Object obj) {
        session().evict(obj);
    }

    @Override
    public Serializable save(Object entity) {
        // Stamping comes before validation, so the validator checks the values that will actually
        // be saved, author and model version included.
        setUpdateInfo(entity);
        setModelVersion(entity);
        entityValidator.validate(entity);

        try {
            return session().save(entity);
        } catch (ConstraintViolationException e) {
            // Joins every bean-validation violation into one message, e.g. two violations become
            // "name: must not be null; email: not a well-formed email address".
            throw new InvalidEntityException(e.getConstraintViolations().stream()
                    .map(violation -> violation.getPropertyPath().toString() + ": " + violation.getMessage())
                    .collect(Collectors.joining("; ")));
        }
    }

    private void setUpdateInfo(Object entity) {
        // Update info is only written for entities that also implement HasCreationInfo, because
        // the HasUpdateInfo check sits inside this branch.
        if (entity instanceof HasCreationInfo) {
            HasCreationInfo createEntity = (HasCreationInfo)entity;
            // One timestamp serves both branches, so a new entity gets equal dateCreated and
            // dateModified. The user may be null when nobody is logged in.
            long now = clock.now();
            User user = currentUser();
            // A null id marks a not-yet-saved entity, so creation date and author are set once and
            // never overwritten on later saves.
            if (createEntity.getId() == null) {
                createEntity.setDateCreated(now);
                createEntity.setAuthor(user);
            }
            if (entity instanceof HasUpdateInfo) {
                HasUpdateInfo updateEntity = (HasUpdateInfo)entity;
                updateEntity.setDateModified(now);
                updateEntity.setLastModificationAuthor(user);
            }
        }
    }

    private void setModelVersion(Object entity) {
        if (entity instanceof HasModelVersion) {
            HasModelVersion updateEntity = (HasModelVersion)entity;
            // Only fills in a missing version, so an entity loaded with an older model version
            // keeps it when saved again.
            if (updateEntity.getModelVersion() == null)
                updateEntity.setModelVersion(ModelVersion.CURRENT_MODEL_VERSION);
        }
    }

    @Override
    public void delete(Object entity) {
        session().delete(entity);
    }

    @Override
    public void flush() {
        session().flush();
    }

    @Override
    public void clear() {
        session().clear();
    }

    @Override
    public void onCommit(Runnable runnable) {
        // The callback is tied to the current transaction and runs after it completes, not at the
        // moment of registration.
        session().getTransaction().registerSynchronization(new Synchronization() {
            @Override
            public void beforeCompletion() {

            }

            @Override
            public void afterCompletion(int status) {
                // After a rollback or an unknown outcome the runnable is dropped without running;
                // it runs only after a successful commit.
                if (status == Status.STATUS_COMMITTED)
                    runnable.run();
            }
        });
    }

    @Override
    public <T, E extends Throwable> T inTransaction(Callback<T, E> callback) throws E {
        // The base class cannot manage transactions; EntityContextImpl overrides this with a
        // transaction manager.
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> EntityList<T> find(Specification<T> spec) {
        return spec.all(session());
    }

    @Override
    public <T> T findOneOf(Specification<T> spec) {
        return spec.one(session());
    }

    @Override
    public <T> long count(Specification<T> spec) {
        return spec.count(session());
    }

    /**
     * Enables the filter on each call, so a session handed out while a user is logged in is always
     * set to that user's id, even if another user was current before.
     */
    public Session session() {
        Session session = factory.getCurrentSession();

        User user = currentUser();
        if (user != null) {
            Filter filter =  session.enableFilter(CURRENT_USER_FILTER);
            filter.setParameter(CURRENT_USER_ID, user.getId());
        }

        return session;
    }

    @Override
    @Nullable
    public User currentUser() {
        return currentUser(true);
    }

    @Override
    @Nullable
    public User currentUserForUpdate() {
        return currentUser(false);
    }

    @Nullable
    private User currentUser(boolean readonly) {
        String username = currentUsername();
        if (username == null)
            return null;
        // Read-only lookups go through the cache. A null result from computeIfAbsent stores
        // nothing, so an unknown username is queried again on every call. Update lookups skip the
        // cache and return a session-attached User without initialising its collections.
        return readonly ? userCache.computeIfAbsent(username, (k) -> retrieveDbUser(k, true)) : retrieveDbUser(username, false);
    }

    @Nullable
    private User retrieveDbUser(@NotNull String username, boolean initialize) {
        // Uses the factory directly rather than session(), because session() calls currentUser()
        // and would re-enter this lookup.
        Session session = getFactory().getCurrentSession();
        FlushMode savedFlushMode = session.getFlushMode();
        try {
            // MANUAL keeps the username query from auto-flushing pending changes, such as an
            // entity half way through save(). The finally block puts back the caller's flush mode
            // even when the query throws.
            session.setFlushMode(FlushMode.MANUAL);

            User user = new AllUsers().byUsername(username).one(session);
            if (user == null)
                return null;
            if (initialize)
                initializeUser(user);
            return user;
        } finally {
            session.setFlushMode(savedFlushMode);
        }
    }

    @Override
    public void invalidateUserCache() {
        userCache.clear();
    }

    public UserDetails getUserDetails() {
        Authentication authentication = getAuthentication();
        if (authentication == null)
            return null;

        // An authentication whose principal is not a UserDetails, such as a plain string
        // principal, is treated the same as no user and yields null.
        Object principal = authentication.getPrincipal();
        if (!(principal instanceof UserDetails))
            return null;
        return (UserDetails) principal;
    }

    @Override
    public String currentUsername() {
        UserDetails details = getUserDetails();
        if (details == null)
            return null;
        return details.getUsername();
    }

    private static void initializeUser(@NotNull User user) {
        // Initialize lazy collections, as this user is kept in the user cache
        Set<UserGroup> groups = user.getGroups();
        Hibernate.initialize(groups);
        for (UserGroup group : groups) {
            Hibernate.initialize(group.getPerspectives());
            Set<Role> roles = group.getRoles();
            Hibernate.initialize(roles);
            for (Role role : roles) {
                Hibernate.initialize(role.getPermissions());
            }
        }
    }

    private Authentication getAuthentication() {
        SecurityContext context = security.getContext();
        // A missing security context or a missing authentication both end in a null user, so
        // callers must handle currentUser() being null.
        if (context == null)
            return null;
        return context.getAuthentication();
    }
}

package net.elsaza.live.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import net.elsaza.live.EntityEvent;
import net.elsaza.live.InvalidEntityException;
import net.elsaza.live.hibernate.EntitiesAuditor;
import net.elsaza.live.hibernate.EntityMainListener;
import net.elsaza.live.hibernate.HibernateSessionFactory;
import net.elsaza.live.model.Dashboard;
import net.elsaza.live.model.Perspective;
import net.elsaza.live.model.User;
import net.elsaza.live.model.UserGroup;
import net.elsaza.live.model.VisibilityStatus;
import net.elsaza.live.queries.AllDashboards;
import net.elsaza.live.queries.VisibilityCriteria;
import net.elsaza.pipes.time.Clock;

import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.lockservice.LockService;
import liquibase.lockservice.LockServiceFactory;

import org.hibernate.SessionFactory;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.internal.SessionFactoryImpl;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The entity context over Hibernate on the local PostgreSQL, with the schema made by LiveMigrator.
 */
public class EntityContextImplTest {
    private static final String URL = System.getProperty("live.test.db.url", "jdbc:postgresql://localhost:5432/live");
    private static final EntityMainListener LISTENER = new EntityMainListener();
    private static final PGSimpleDataSource dataSource = new PGSimpleDataSource();
    private static EntityContextImpl context;

    @BeforeClass
    public static void migrateAndConnect() throws Exception {
        dataSource.setUrl(URL);
        dataSource.setUser(System.getProperty("live.test.db.user", "live"));
        dataSource.setPassword(System.getProperty("live.test.db.password", "live"));
        try (Connection connection = dataSource.getConnection()) {
            LiveMigrator.execute(connection, null);
        }

        HibernateSessionFactory bean = new HibernateSessionFactory(URL, null, dataSource);
        bean.afterPropertiesSet();
        SessionFactory factory = bean.getObject();
        context = new EntityContextImpl(factory, Clock.SYSTEM, new HibernateTransactionManager(factory),
                SecurityContextHolder::getContext);
        ((SessionFactoryImpl) factory).getServiceRegistry().getService(EventListenerRegistry.class)
                .appendListeners(EventType.POST_DELETE, LISTENER, new EntitiesAuditor(context));
    }

    @After
    public void logOut() {
        SecurityContextHolder.clearContext();
        LISTENER.clear();
    }

    @Test
    public void savesGetsFindsAndDeletesDashboardInTransactions() {
        String title = "dashboard " + System.nanoTime();
        Perspective perspective = perspective(title);
        Integer id = context.inTransaction(() -> (Integer) context.save(dashboard(title, perspective, VisibilityStatus.PUBLIC)));

        context.inTransaction(() -> {
            assertEquals(title, context.get(Dashboard.class, id).getTitle());
            Dashboard found = context.findOneOf(new AllDashboards().byTitle(title));
            assertEquals(id, found.getId());
            context.delete(found);
            return null;
        });

        assertNull(context.inTransaction(() -> context.get(Dashboard.class, id)));
        delete(perspective);
    }

    @Test
    public void validatorRefusesDuplicateUniqueName() {
        Perspective first = perspective("perspective " + System.nanoTime());
        Perspective second = new Perspective();
        second.setName(first.getName().toUpperCase());
        try {
            context.inTransaction(() -> context.save(second));
            fail("a second perspective of the same name was saved");
        } catch (InvalidEntityException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("already being used"));
        } finally {
            delete(first);
        }
    }

    @Test
    public void postListenerIsToldOfDelete() {
        String title = "deleted " + System.nanoTime();
        Perspective perspective = perspective(title);
        Dashboard dashboard = dashboard(title, perspective, VisibilityStatus.PUBLIC);
        context.inTransaction(() -> context.save(dashboard));
        List<EntityEvent> events = new ArrayList<>();
        LISTENER.addPostListener(Dashboard.class, events::add);

        delete(dashboard);

        assertEquals(1, events.size());
        assertEquals(EntityEvent.Type.DELETE, events.get(0).type());
        assertEquals(dashboard.getId(), events.get(0).id());
        assertEquals(title, events.get(0).getOldState("title"));
        delete(perspective);
    }

    @Test
    public void userSeesPublicDashboardsInternalOnesOfTheGroupsPerspectivesAndOwnDrafts() {
        String prefix = "visibility " + System.nanoTime() + " ";
        User reader = user(prefix + "reader");
        User other = user(prefix + "other");
        Perspective shared = perspective(prefix + "shared");
        Perspective closed = perspective(prefix + "closed");
        UserGroup group = new UserGroup();
        group.setName(prefix + "group");
        group.getUsers().add(reader);
        group.addPerspective(shared);
        context.inTransaction(() -> context.save(group));

        List<Object> created = new ArrayList<>();
        logIn(other);
        created.add(dashboard(prefix + "public", closed, VisibilityStatus.PUBLIC));
        created.add(dashboard(prefix + "internal shared", shared, VisibilityStatus.INTERNAL));
        created.add(dashboard(prefix + "internal closed", closed, VisibilityStatus.INTERNAL));
        created.add(dashboard(prefix + "draft of other", shared, VisibilityStatus.DRAFT));
        created.forEach(x -> context.inTransaction(() -> context.save(x)));
        logIn(reader);
        created.add(dashboard(prefix + "draft of reader", closed, VisibilityStatus.DRAFT));
        context.inTransaction(() -> context.save(created.get(created.size() - 1)));
        SecurityContextHolder.clearContext();

        try {
            Set<String> seen = context.inTransaction(() -> {
                User user = context.get(User.class, reader.getId());
                Set<String> titles = new TreeSet<>();
                for (Dashboard d : context.find(VisibilityCriteria.secure(user, new AllDashboards().query(prefix))))
                    titles.add(d.getTitle().substring(prefix.length()));
                return titles;
            });
            assertEquals(new TreeSet<>(List.of("public", "internal shared", "draft of reader")), seen);
        } finally {
            created.add(group);
            Collections.addAll(created, shared, closed, reader, other);
            created.forEach(EntityContextImplTest::delete);
        }
    }

    @Test
    public void cachedUserIsForgottenWhenItsGroupIsDeleted() {
        User member = user("audited " + System.nanoTime());
        UserGroup group = new UserGroup();
        group.setName(member.getUsername());
        group.getUsers().add(member);
        context.inTransaction(() -> context.save(group));
        logIn(member);

        User cached = context.inTransaction(context::currentUser);
        delete(group);

        assertNotSame(cached, context.inTransaction(context::currentUser));
        delete(member);
    }

    @Test
    public void migrationWaitsForTheChangeLogLockAnotherInstanceHolds() throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            LockService held = LockServiceFactory.getInstance().getLockService(
                    DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection)));
            held.waitForLock();
            CompletableFuture<Void> migrated = CompletableFuture.runAsync(() -> {
                try (Connection other = dataSource.getConnection()) {
                    LiveMigrator.execute(other, null);
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            });
            try {
                Thread.sleep(2000);
                assertFalse("migrated while the lock was held", migrated.isDone());
            } finally {
                held.releaseLock();
            }
            migrated.get(30, TimeUnit.SECONDS);
        }
    }

    private static void logIn(User user) {
        org.springframework.security.core.userdetails.User principal =
                new org.springframework.security.core.userdetails.User(user.getUsername(), "x", Collections.emptyList());
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(principal, null));
    }

    private static User user(String username) {
        User user = new User(username);
        context.inTransaction(() -> context.save(user));
        return user;
    }

    private static Perspective perspective(String name) {
        Perspective perspective = new Perspective();
        perspective.setName(name);
        context.inTransaction(() -> context.save(perspective));
        return perspective;
    }

    private static Dashboard dashboard(String title, Perspective perspective, VisibilityStatus visibility) {
        Dashboard dashboard = new Dashboard();
        dashboard.setTitle(title);
        dashboard.setPerspective(perspective);
        dashboard.setVisibility(visibility);
        return dashboard;
    }

    private static void delete(Object entity) {
        context.inTransaction(() -> {
            context.delete(entity);
            return null;
        });
    }
}

// Stand-in for the absent platform host: the entity stack over the config's database.
package net.elsaza.live.host;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.elsaza.live.hibernate.EntityMainListener;
import net.elsaza.live.hibernate.HibernateSessionFactory;
import net.elsaza.live.model.Role;
import net.elsaza.live.model.User;
import net.elsaza.live.model.UserGroup;
import net.elsaza.live.queries.AllUsers;
import net.elsaza.live.util.EntityContextImpl;
import net.elsaza.live.util.LiveMigrator;
import net.elsaza.pipes.time.Clock;

import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Migrates the schema with the project's LiveMigrator, builds its HibernateSessionFactory, a Spring
 * HibernateTransactionManager and its EntityContextImpl, hooks its EntityMainListener into
 * Hibernate, and stores the config's users as model.User rows, each in a group of its own whose
 * role carries the user's permissions.
 */
public class HostEntities implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostEntities.class);

    private final ComboPooledDataSource dataSource;
    private final HibernateSessionFactory factoryBean;
    private final HibernateTransactionManager transactionManager;
    private final EntityContextImpl context;
    private final EntityMainListener listener = new EntityMainListener();
    private final Map<String, User> users = new ConcurrentHashMap<>();

    public HostEntities(HostConfig.Database database) throws Exception {
        try {
            DriverManager.getDriver(database.url);
        } catch (SQLException e) {
            // deregistered by an earlier host of this JVM (the postgresql plugin deregisters it at shutdown)
            DriverManager.registerDriver(new org.postgresql.Driver());
        }
        dataSource = new ComboPooledDataSource();
        dataSource.setDriverClass(org.postgresql.Driver.class.getName());
        dataSource.setJdbcUrl(database.url);
        dataSource.setUser(database.username);
        dataSource.setPassword(database.password);
        dataSource.setMaxPoolSize(20);
        dataSource.setCheckoutTimeout(30_000);

        try (Connection connection = dataSource.getConnection()) {
            LiveMigrator.execute(connection, null);
        }

        factoryBean = new HibernateSessionFactory(database.url, null, dataSource);
        factoryBean.afterPropertiesSet();
        SessionFactory sessionFactory = factoryBean.getObject();

        EventListenerRegistry registry = ((SessionFactoryImplementor) sessionFactory).getServiceRegistry()
                .getService(EventListenerRegistry.class);
        registry.appendListeners(EventType.POST_INSERT, listener);
        registry.appendListeners(EventType.POST_UPDATE, listener);
        registry.appendListeners(EventType.POST_DELETE, listener);
        registry.appendListeners(EventType.PRE_INSERT, listener);
        registry.appendListeners(EventType.PRE_UPDATE, listener);
        registry.appendListeners(EventType.PRE_DELETE, listener);
        registry.appendListeners(EventType.PRE_COLLECTION_REMOVE, listener);

        transactionManager = new HibernateTransactionManager(sessionFactory);
        transactionManager.afterPropertiesSet();

        context = new EntityContextImpl(sessionFactory, Clock.SYSTEM, transactionManager, SecurityContextHolder::getContext);
    }

    public EntityContextImpl context() {
        return context;
    }

    public EntityMainListener listener() {
        return listener;
    }

    public HibernateTransactionManager transactionManager() {
        return transactionManager;
    }

    /**
     * Creates or updates the row of each config user, with a group and role named after it.
     */
    public void storeUsers(Iterable<HostConfig.UserConfig> configUsers) {
        try (RequestUser.Scope ignored = RequestUser.bind(null)) {
            context.inTransaction(() -> {
                for (HostConfig.UserConfig config : configUsers)
                    storeUser(config);
                return null;
            });
        }
        context.invalidateUserCache();
    }

    private void storeUser(HostConfig.UserConfig config) {
        User user = new AllUsers().byUsername(config.username).one(context.session());
        if (user == null) {
            user = new User(config.username);
            user.setName(config.name);
            user.setEmail(config.email);
            user.setSuperuser(config.superuser);
            context.save(user);
        } else {
            user.setSuperuser(config.superuser);
            user.setEnabled(true);
            if (config.name != null)
                user.setName(config.name);
            if (config.email != null)
                user.setEmail(config.email);
        }

        String groupName = "host-" + config.username;
        Role role = (Role) context.session().createQuery("from Role where name = :name")
                .setParameter("name", groupName).uniqueResult();
        if (role == null) {
            role = new Role(groupName);
            role.replacePermissions(new HashSet<>(config.permissions));
            context.save(role);
        } else {
            role.replacePermissions(new HashSet<>(config.permissions));
        }

        UserGroup group = (UserGroup) context.session().createQuery("from UserGroup where name = :name")
                .setParameter("name", groupName).uniqueResult();
        if (group == null) {
            group = new UserGroup();
            group.setName(groupName);
            group.getUsers().add(user);
            group.addRole(role);
            context.save(group);
        } else {
            if (!group.getUsers().contains(user))
                group.getUsers().add(user);
            if (!group.getRoles().contains(role))
                group.addRole(role);
        }
        context.flush();
        users.put(config.username.toLowerCase(), user);
        LOGGER.info("User {} (id {}) stored{}", config.username, user.getId(), config.superuser ? " as superuser" : "");
    }

    /**
     * The stored row of a config user (detached), or null.
     */
    public User user(String username) {
        return username != null ? users.get(username.toLowerCase()) : null;
    }

    @Override
    public void close() {
        try {
            factoryBean.destroy();
        } catch (Exception e) {
            LOGGER.warn("Closing the session factory", e);
        }
        dataSource.close();
    }
}

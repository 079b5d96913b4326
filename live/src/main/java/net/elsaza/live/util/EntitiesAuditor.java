package net.elsaza.live.util;

import java.util.Arrays;
import java.util.List;

import net.elsaza.live.UserContext;
import net.elsaza.live.model.User;

import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class EntitiesAuditor implements PostUpdateEventListener, PostDeleteEventListener, PostInsertEventListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(EntitiesAuditor.class);

    private final UserContext context;

    @Autowired
    public EntitiesAuditor(UserContext context) {
        this.context = context;
    }

    @Override
    public void onPostDelete(PostDeleteEvent event) {
        Object entity = event.getEntity();
        record("deleted", event.getPersister(), entity);

        if (entity instanceof User)
            context.invalidateUserCache();
    }

    @Override
    public void onPostInsert(PostInsertEvent event) {
        Object entity = event.getEntity();
        record("created", event.getPersister(), entity);
    }

    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        Object entity = event.getEntity();
        record("updated", event.getPersister(), entity);

        if (entity instanceof User) {
            context.invalidateUserCache();
            // a user read again before the commit is cached with its old state: drop it once more after the commit
            event.getSession().getActionQueue().registerProcess((success, session) -> context.invalidateUserCache());
        }
    }

    private void record(String action, EntityPersister persister, Object entity) {
        String username = context.currentUsername();
        Object entityDescription = getEntityDescription(persister, entity);
        String className = persister.getClassMetadata().getMappedClass().getSimpleName();
        Object id = persister.getIdentifier(entity, null);

        if (username != null)
            LOGGER.info("{}#{} ({}) was {} by user '{}'", className, id, entityDescription, action, username);
        else
            LOGGER.info("{}#{} ({}) was {} by system", className, id, entityDescription, action);
    }

    private Object getEntityDescription(EntityPersister persister, Object entity) {
        List<String> propertyNames = Arrays.asList(persister.getPropertyNames());

        Object entityName = null;

        if (propertyNames.contains("name"))
            entityName = persister.getPropertyValue(entity, "name");
        else if (propertyNames.contains("title"))
            entityName = persister.getPropertyValue(entity, "title");

        return entityName;
    }


}

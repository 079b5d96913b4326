/*
 * Adds programmatic transactions to EntityContextBase through Spring's PlatformTransactionManager
 * and is registered as a Spring service. inTransaction() starts or joins a transaction using the
 * default definition, runs the callback, commits, and returns the callback's result.
 */
package net.elsaza.live.util;

import net.elsaza.live.Callback;
import net.elsaza.live.SecurityContextFactory;
import net.elsaza.pipes.time.Clock;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Service
public class EntityContextImpl extends EntityContextBase {
    private final static Logger LOGGER = LoggerFactory.getLogger(EntityContextImpl.class);

    private final PlatformTransactionManager transactionManager;

    @Autowired
    public EntityContextImpl(SessionFactory factory, Clock clock, PlatformTransactionManager transactionManager, SecurityContextFactory security) {
        super(factory, clock, security);
        this.transactionManager = transactionManager;
    }

    @Override
    public <T, E extends Throwable> T inTransaction(Callback<T, E> callback) throws E {
        // DefaultTransactionDefinition uses REQUIRED propagation, so a call inside an existing
        // transaction joins it instead of opening a new one.
        TransactionStatus tx = transactionManager.getTransaction(new DefaultTransactionDefinition());
        try {
            T result = callback.call();
            transactionManager.commit(tx);
            return result;
        } catch (Throwable e) {
            LOGGER.info("Rolling back transaction because of: {}", e.getMessage());
            LOGGER.debug("Stacktrace", e);
            tryRollback(tx);
            // Rethrows the original throwable unchanged, cast to the callback's declared exception
            // type.
            throw (E) e;
        }
    }

    private void tryRollback(TransactionStatus tx) {
        // Rollback failures are logged and swallowed so the throwable that caused the rollback is
        // the one the caller sees.
        try {
            transactionManager.rollback(tx);
        } catch (Throwable e) {
            LOGGER.warn("Failure rolling back", e);
        }
    }
}

// Stand-in for the absent platform host: runs the REST methods marked with Spring's @Transactional in a transaction.
package net.elsaza.live.host;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * The platform served its resources through Spring proxies (@UseProxy), so their @Transactional
 * methods ran in a transaction; here a filter opens it before the method and commits it after
 * (rolls it back when the answer is an error). {@link #rollbackLeftovers()} ends any transaction
 * a request left open.
 */
public class TransactionFeature implements DynamicFeature {
    private static final Logger LOGGER = LoggerFactory.getLogger(TransactionFeature.class);
    private static final ThreadLocal<Deque<TransactionStatus>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private final PlatformTransactionManager transactionManager;

    public TransactionFeature(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    @Override
    public void configure(ResourceInfo info, FeatureContext context) {
        Method method = info.getResourceMethod();
        if (method == null)
            return;
        Transactional transactional = method.getAnnotation(Transactional.class);
        if (transactional == null && info.getResourceClass() != null)
            transactional = info.getResourceClass().getAnnotation(Transactional.class);
        if (transactional != null)
            context.register(new Filter(transactional.readOnly()));
    }

    /**
     * Runs the work in a transaction: committed when it returns, rolled back when it throws.
     */
    public <T> T inTransaction(java.util.concurrent.Callable<T> work) throws Exception {
        TransactionStatus status = transactionManager.getTransaction(new DefaultTransactionDefinition());
        T result;
        try {
            result = work.call();
        } catch (Throwable e) {
            if (!status.isCompleted())
                transactionManager.rollback(status);
            throw e;
        }
        transactionManager.commit(status);
        return result;
    }

    /**
     * Rolls back what a request left open on this thread.
     */
    public void rollbackLeftovers() {
        Deque<TransactionStatus> open = OPEN.get();
        while (!open.isEmpty()) {
            TransactionStatus status = open.pop();
            if (!status.isCompleted()) {
                LOGGER.warn("Rolling back a transaction a request left open");
                transactionManager.rollback(status);
            }
        }
    }

    @Priority(Priorities.USER)
    private final class Filter implements ContainerRequestFilter, ContainerResponseFilter {
        private final boolean readOnly;

        private Filter(boolean readOnly) {
            this.readOnly = readOnly;
        }

        @Override
        public void filter(ContainerRequestContext request) {
            DefaultTransactionDefinition definition = new DefaultTransactionDefinition();
            definition.setReadOnly(readOnly);
            OPEN.get().push(transactionManager.getTransaction(definition));
        }

        @Override
        public void filter(ContainerRequestContext request, ContainerResponseContext response) {
            Deque<TransactionStatus> open = OPEN.get();
            if (open.isEmpty())
                return;
            TransactionStatus status = open.pop();
            if (status.isCompleted())
                return;
            if (response.getStatus() >= 400 || status.isRollbackOnly())
                transactionManager.rollback(status);
            else
                transactionManager.commit(status);
        }
    }
}

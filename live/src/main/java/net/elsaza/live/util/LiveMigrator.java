/*
 * Applies the Liquibase change log at liquibase/master.yaml on the classpath to a JDBC connection,
 * notifying an optional listener around each change set it applies. liveUpdate() follows
 * Liquibase's standard update steps: set empty contexts and labels, take the database change lock,
 * make sure the tracking tables exist, validate the change log, then iterate with the standard
 * update visitor. The finally block always releases the lock and resets Liquibase's services, even
 * when a change set fails.
 */
package net.elsaza.live.util;

import java.sql.Connection;
import java.util.Set;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.RuntimeEnvironment;
import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.changelog.visitor.ChangeSetVisitor;
import liquibase.changelog.visitor.UpdateVisitor;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.lockservice.LockService;
import liquibase.lockservice.LockServiceFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.ResourceAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LiveMigrator {
    private static final Logger LOGGER = LoggerFactory.getLogger(LiveMigrator.class);

    public static void execute(Connection connection, MigrationListener listener) throws Exception {
        // Liquibase picks the database dialect from the live connection's metadata.
        Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
        LiveLiquibase liquibase = new LiveLiquibase("liquibase/master.yaml", new ClassLoaderResourceAccessor(), database);
        LOGGER.info("Migrating database to latest version...");
        liquibase.liveUpdate(listener);
    }

    public static class LiveLiquibase extends Liquibase {
        public LiveLiquibase(String changeLogFile, ResourceAccessor resourceAccessor, Database db) throws LiquibaseException {
            super(changeLogFile, resourceAccessor, db);
        }

        public void liveUpdate(MigrationListener listener) throws Exception {
            // Empty contexts and labels apply no context or label filtering to the change sets.
            final Contexts contexts = new Contexts();
            final LabelExpression labels = new LabelExpression();
            getChangeLogParameters().setContexts(contexts);
            getChangeLogParameters().setLabels(labels);

            LockService lockService = LockServiceFactory.getInstance().getLockService(database);
            // Blocks until this process holds the Liquibase change lock, so two migrators never
            // apply change sets at the same time.
            lockService.waitForLock();
            try {
                final DatabaseChangeLog changeLog = getDatabaseChangeLog();
                // Creates or updates the change-log tracking tables before anything is read from
                // them.
                checkLiquibaseTables(true, changeLog, contexts, labels);
                changeLog.validate(database, contexts, labels);
                ChangeLogIterator changeLogIterator = getStandardChangelogIterator(contexts, labels, changeLog);
                final UpdateVisitor visitor = createUpdateVisitor();
                // Wraps the standard UpdateVisitor so the listener is called around each change
                // set that the iterator's filters pass on to be run.
                changeLogIterator.run(new ChangeSetVisitor() {
                    @Override
                    public ChangeSetVisitor.Direction getDirection() {
                        return visitor.getDirection();
                    }

                    @Override
                    public void visit(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Set<ChangeSetFilterResult> filterResults) throws LiquibaseException {
                        // The listener is optional. onAfter is skipped when the change set throws,
                        // so a failed change set only ever gets onBefore.
                        if (listener != null)
                            listener.onBefore(changeSet);

                        visitor.visit(changeSet, databaseChangeLog, database, filterResults);

                        if (listener != null)
                            listener.onAfter(changeSet);
                    }
                }, new RuntimeEnvironment(database, contexts, labels));

            } finally {
                // Sets the quoting strategy back to LEGACY, since change sets can switch it while
                // they run.
                database.setObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY);
                lockService.releaseLock();
                resetServices();
            }
        }
    }
}

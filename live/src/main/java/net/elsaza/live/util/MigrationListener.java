/*
 * Callback that LiveMigrator invokes before and after running each Liquibase change set.
 */
package net.elsaza.live.util;

import liquibase.changelog.ChangeSet;

public interface MigrationListener {
    void onBefore(ChangeSet changeSet);

    void onAfter(ChangeSet changeSet);
}

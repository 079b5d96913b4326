/*
 * Naming strategy that quotes the table names user and rule on the listed drivers, where those
 * words are reserved, and otherwise defers to Hibernate's ImprovedNamingStrategy.
 */
package net.elsaza.live.hibernate;

import java.sql.SQLException;

import org.hibernate.cfg.ImprovedNamingStrategy;

public class WorkaroundNamingStrategy extends ImprovedNamingStrategy {

    private final boolean fixUser;
    private final boolean fixRule;

    public WorkaroundNamingStrategy(String driver) throws SQLException {
        fixUser = driver.contains("derby") || driver.contains("postgres") || driver.contains("sqlserver");
        fixRule = driver.contains("derby") || driver.contains("sqlserver");
    }

    @Override
    public String tableName(String tableName) {
        if (fixUser && "user".equals(tableName) ||
                fixRule && "rule".equals(tableName))
            return "`" + tableName + "`";
        return super.tableName(tableName);
    }
}

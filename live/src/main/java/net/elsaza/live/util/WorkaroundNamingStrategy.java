/*
 * Backtick-quotes the table name "user" when the URL's JDBC driver class name contains "postgres";
 * every other name goes through ImprovedNamingStrategy.
 */
package net.elsaza.live.util;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;

import org.hibernate.cfg.ImprovedNamingStrategy;

/**
 * Gives a workaround to use "user" table on postgres... ugly..
 */
public class WorkaroundNamingStrategy extends ImprovedNamingStrategy {
    private final boolean fixUser;

    public WorkaroundNamingStrategy(String url) throws SQLException {
        // Throws SQLException if no registered driver accepts the URL.
        fixUser = DriverManager.getDriver(url).getClass().getName().toLowerCase(Locale.ROOT).contains("postgres");
    }

    @Override
    public String tableName(String tableName) {
        // The match is case-sensitive, so "User" is not quoted.
        if (!fixUser || !"user".equals(tableName))
            return super.tableName(tableName);
        // Hibernate turns backticks into the dialect's identifier quotes.
        return "`" + tableName + "`";
    }
}
